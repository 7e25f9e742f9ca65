/*
 * Acts on the reset-passcode reply for the pending-reset screen. A null result, or a reply missing
 * status or message, opens the error screen. Otherwise the status is logged, tracked and checked
 * by ParamValidator. Then status 1 or 2 re-runs validation, while any other value shows a failure
 * toast and the error screen.
 */
package app.flow;

import android.widget.Toast;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetPasscodeResultHandler implements Runnable {
    public final ResetPasscodeRequest parent;
    public final JSONObject result;

    public ResetPasscodeResultHandler(ResetPasscodeRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            if (this.result == null) {
                GeneralUtils.openScreen(this.parent.pending, ErrorActivity.class);
                return;
            }

            int status = this.result.getInt("status");
            String message = this.result.getString("message");

            Log.e("ResetPasscodePending", "status: " + status + ", message: " + message);
            // Tracking uses the ForgotPasscode session name, the same as the forgot-passcode and
            // SMS reset handlers, so all three report under one name.
            Track.getInstance().trackSession("ForgotPasscode", status, message);

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(this.parent.pending, "status param is not valid");

            } else {
                LoginController controller;

                switch (status) {
                    // Cases 1 and 2 run the same code: validation from this screen, with true and
                    // no target class.
                    case 1:
                        controller = LoginController.getInstance();
                        controller.checkValidation(this.parent.pending, true, null);
                        return;
                    case 2:
                        controller = LoginController.getInstance();
                        controller.checkValidation(this.parent.pending, true, null);
                        return;
                    default:
                        Toast.makeText(this.parent.pending, "Failed to reset the passcode, please try again", Toast.LENGTH_LONG).show();
                        GeneralUtils.openScreen(this.parent.pending, ErrorActivity.class);
                }

            }

        } catch (JSONException e) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result", e);
            GeneralUtils.openScreen(this.parent.pending, ErrorActivity.class);
        }
    }
}
