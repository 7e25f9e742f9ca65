/*
 * Acts on the passcode-reset reply for the SMS code screen, with the same steps as
 * ResetPasscodeResultHandler but without the log line. A null result, or a reply lacking status or
 * message, opens the error screen. A status rejected by ParamValidator shows an error message.
 * Status 1 or 2 re-runs validation from the code screen, and any other status shows a failure
 * toast and then the error screen.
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

public final class SmsResetPasscodeResultHandler implements Runnable {
    public final SmsResetPasscodeRequest parent;
    public final JSONObject result;

    public SmsResetPasscodeResultHandler(SmsResetPasscodeRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
            try {
                if (this.result == null) {
                    GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
                    return;
                }
                int status = this.result.getInt("status");
                String message = this.result.getString("message");
                // Tracking runs before the status is checked, so even a rejected status is
                // recorded under the ForgotPasscode name.
                Track.getInstance().trackSession("ForgotPasscode", status, message);



                if (!ParamValidator.checkStatus(status)) {
                    GeneralUtils.showErrorScreen(this.parent.code, "status param is not valid");


                } else {
                    switch (status) {
                        // Both accepted statuses end the same way, in checkValidation with true
                        // and no target class.
                        case 1:
                            LoginController controller = LoginController.getInstance();
                            controller.checkValidation(this.parent.code, true, null);
                            return;

                        case 2:
                            LoginController controller2 = LoginController.getInstance();
                            controller2.checkValidation(this.parent.code, true, null);
                            return;
                        default:
                            Toast.makeText(this.parent.code, "Failed to reset the passcode, please try again", Toast.LENGTH_LONG).show();
                            GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
                    }

                }
            } catch (JSONException e) {
                Log.e("nubo.Debugger", "checkValidation: Invalid json result", e);
                GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
            }
        }
    }
