/*
 * Decides where the forgot-passcode screen goes once the server replies. Null results and JSON
 * errors open the error screen. Otherwise status and message are tracked, and a status accepted by
 * ParamValidator picks the path. Status 2 re-runs validation, status 1 leads to SMS code entry or
 * the pending-reset screen, and anything else shows a toast and then the error screen.
 */
package app.flow;

import android.widget.Toast;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.ResetPasscodePending;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForgotPasscodeResultHandler implements Runnable {
    public final ForgotPasscodeRequest parent;
    public final JSONObject result;

    public ForgotPasscodeResultHandler(ForgotPasscodeRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            if (this.result == null) {
                GeneralUtils.openScreen(this.parent.passcode, ErrorActivity.class);
                return;
            }

            int status = this.result.getInt("status");
            // message is required, since getString throws when it is missing and sends the flow to
            // the catch block. deviceapprovaltype is optional and defaults to 0.
            String message = this.result.getString("message");
            int approvaltype = this.result.optInt("deviceapprovaltype", 0);
            Track.getInstance().trackSession("ForgotPasscode", status, message);

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(this.parent.passcode, "status param is not valid");

            } else {
                switch (status) {
                    case 2:
                        LoginController controller = LoginController.getInstance();
                        controller.checkValidation(this.parent.passcode, true, null);
                        return;
                    case 1:
                        // Status 1 opens SMS code entry when SMS activation is on or approval type
                        // is 3, and sets resetPasscodePending first. Otherwise it opens the pending screen.
                        if (NuboParams.getInstance().smsActivation || approvaltype == 3) {
                            // The flag is set before the SMS screen opens.
                            // ExistingUserResultHandler checks resetPasscodePending on its config,
                            // and a set flag sends a successful code back through validation.
                            NuboParams.getInstance().resetPasscodePending = true;
                            GeneralUtils.openScreen(this.parent.passcode, SMSEnterCode.class);
                            return;
                        }
                        // For example, with smsActivation off and no deviceapprovaltype (so 0),
                        // status 1 ends here.
                        GeneralUtils.openScreen(this.parent.passcode, ResetPasscodePending.class);
                        return;
                    default:
                        Toast.makeText(this.parent.passcode, "Failed to reset the passcode, please try again", Toast.LENGTH_LONG).show();
                        GeneralUtils.openScreen(this.parent.passcode, ErrorActivity.class);
                        return;
                }

            }

        } catch (JSONException e) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result", e);
            GeneralUtils.openScreen(this.parent.passcode, ErrorActivity.class);
        }
    }
}
