/*
 * Handles the activation reply for a SyncValidationRequest on the thread it was posted to. A null
 * result opens the error screen, unless the app runs with the service or with the app hidden. A
 * status rejected by ParamValidator, or any nonzero status, ends the flow with an error. On status
 * 0 the activation key and the parent's user id are stored in the parent's params and saved, and
 * then validation is sent through the parent's controller.
 */
package app.flow;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationResultHandler implements Runnable {
    public final SyncValidationRequest parent;
    public final JSONObject result;

    public ActivationResultHandler(SyncValidationRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            if (this.result == null) {
                if (!NuboParams.withService) {
                    if (!NuboParams.getInstance().hideNuboApp) {
                        GeneralUtils.openScreen(this.parent.activity, ErrorActivity.class);

                    }
                }
            } else {
                int status = this.result.getInt("status");

                if (!ParamValidator.checkStatus(status)) {
                    GeneralUtils.showErrorScreen(this.parent.activity, "status param is not valid");
                    return;
                } else if (status != 0) {
                    // Status 8 is logged as data center unavailable and dropped without an error
                    // screen, but only in service or hidden mode. Elsewhere it goes to
                    // showMgmtError like any other nonzero status.
                    if (status == 8 && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) {
                        Log.i("nubo.LoginController", "data center unavailable");
                        return;
                    }
                    Log.e("nubo.LoginController", "sendActivation. status: " + status);
                    LoginController.showMgmtError(status, this.result, this.parent.activity);
                    return;
                }

                this.parent.params.setActivationKey(this.result.getString("activationKey"));
                this.parent.params.email = this.parent.userId;
                this.parent.params.saveLoginDetails();
                // In service or hidden mode the running thread pauses 500 ms before validating; an
                // interrupt only cuts the pause short.
                if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                this.parent.controller.sendValidate(this.parent.params, this.parent.activity, this.parent.allowAutoValidate, null, null);
            }
        } catch (JSONException e) {
            // A reply that lacks status, or has status 0 but no activationKey, makes getInt or
            // getString throw and lands here.
            Log.e("nubo.LoginController", "checkValidation: Invalid json result from server", e);
            GeneralUtils.openScreen(this.parent.activity, ErrorActivity.class);
        }
    }
}
