package app.flow;

import android.app.Activity;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;

import org.json.JSONObject;

/**
 * Validation request.
 * Its response is handled by {@link ValidationResponseTask}.
 */
public final class ValidationRequest extends MgmtApiCall {
    public final LoginController controller;
    public final JSONObject[] objects;
    public final Activity activity;
    public final NuboParams params;
    public final boolean autoValidate;
    public final Class<?> targetClass;

    /**
     * A class constructor.
     * initializes the class instance with the specified values.
     *
     * @param controller   the LoginController object
     * @param url          url string of data
     * @param json         request object
     * @param objects      array of jsonobject to store the response data
     * @param activity     activity activity object
     * @param params       the NuboParams object
     * @param autoValidate autoValidate boolean
     * @param targetClass  the target activity class
     */
    public ValidationRequest(final LoginController controller, final String url, final JSONObject json,
                             final JSONObject[] objects, final Activity activity, final NuboParams params,
                             final boolean autoValidate, final Class<?> targetClass) {
        // Sends the json body; the first argument is false, unlike SyncValidationRequest.
        super(false, url, json, false);
        this.controller = controller;
        this.objects = objects;
        this.activity = activity;
        this.params = params;
        this.autoValidate = autoValidate;
        this.targetClass = targetClass;
    }

    /**
     * Overriding default callback for the response to the API call
     *
     * @param response the response jsonobject
     */
    @Override
    public void callback(final JSONObject response) {

        // A service or hidden-app caller blocks on mLockObject; slot 0 is written before the
        // notify so the woken thread sees the response.
        if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
            if (objects != null) {
                objects[0] = response;
                synchronized (controller.mLockObject) {
                    controller.mLockObject.notify();
                }
            }
        }

        // The response is also always handed to ValidationResponseTask on the controller handler,
        // so both paths run in service mode.
        controller.sHandler.post(new ValidationResponseTask(this, response));
    }
}
