package app.flow;

import android.app.Activity;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;

import org.json.JSONObject;

/**
 * Validation request whose response is handed to a waiting caller when running
 * as a service or with the app hidden, and is then posted to the controller's handler.
 */
public final class SyncValidationRequest extends MgmtApiCall {
    public final LoginController controller;
    public final JSONObject[] objects;
    public final Activity activity;
    public final NuboParams params;
    public final String userId;
    public final boolean allowAutoValidate;
    /**
     * A constructor.
     *
     * @param controller  the login controller
     * @param url         url of the request
     * @param objects     array that receives the response, may be null
     * @param activity    the current activity
     * @param params      the NuboParams object
     * @param userId      the user the activation is for, stored as the email
     * @param allowAutoValidate passed on to the validate request
     */
    public SyncValidationRequest(final LoginController controller, final String url,
                                 final JSONObject[] objects, final Activity activity, final NuboParams params,
                                 final String userId, final boolean allowAutoValidate) {
        // The first argument is true here, unlike ValidationRequest, which passes false.
        super(true, url, null, false);
        this.controller = controller;
        this.objects = objects;
        this.activity = activity;
        this.params = params;
        this.userId = userId;
        this.allowAutoValidate = allowAutoValidate;
    }

    @Override
    public void callback(final JSONObject response) {

        // Only a service run or a hidden app has a thread waiting on the lock; it reads slot 0
        // after the notify, so the slot is filled first.
        if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
            if (objects != null) {
                objects[0] = response;
                synchronized (controller.mLockObject) {
                    controller.mLockObject.notify();
                }
            }
        }

        // The handler post runs in every mode, including when a waiting caller was also notified.
        controller.sHandler.post(new ActivationResultHandler(this, response));
    }
}
