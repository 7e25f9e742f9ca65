/*
 * Handles the reply to an SmsEnterCodeRequest on the code screen's handler. Status and message are
 * tracked first. A status rejected by ParamValidator shows an error, status 1 reports an invalid
 * code, and any other nonzero status opens the error screen. Status 0 may store a new email, then
 * picks the next screen from the config flags. A pending reset, lock or reset flag goes back
 * through validation. A masked id goes to an invite screen loaded by name if that class exists.
 * Otherwise the ActivationLink screen starts as a fresh task. Null results and JSON errors open
 * the error screen.
 */
package app.flow;

import android.content.Intent;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExistingUserResultHandler implements Runnable {
    public final SmsEnterCodeRequest parent;
    public final JSONObject result;

    public ExistingUserResultHandler(SmsEnterCodeRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        if (this.result == null) {
            GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
            return;
        }
        // cls starts as the error screen but is only read on the masked-id path, where it is
        // replaced first.
        Class cls = ErrorActivity.class;
        try {
            int status = this.result.getInt("status");
            // getString throws when message is absent, so such a reply goes to the catch block and
            // the error screen, even with status 0.
            Track.getInstance().trackSession("ExistingUser", status, this.result.getString("message"));

            if (ParamValidator.checkStatus(status)) {
                switch (status) {
                    case 0:

                        // optString with a null fallback gives null for a missing key; a missing
                        // or empty email leaves the saved one untouched.
                        String email = this.result.optString("email", null);
                        if (!(email == null || email.isEmpty())) {
                            Log.i("SMSEnterCode", "Found new email adddress asignemnt: " + email);
                            this.parent.config.email = email;
                            this.parent.config.saveLoginDetails();
                        }
                        NuboParams params = this.parent.config;
                        // If any of resetPasscodePending, passwordLocked, resetBiometricFlag or resetOtpFlag is
                        // set, validation starts again.
                        if (!params.resetPasscodePending && !params.passwordLocked && !params.resetBiometricFlag && !params.resetOtpFlag) {
                            // Class.forName loads the invite screen by name. When it cannot be
                            // found, cls becomes null and the flow falls through to
                            // ActivationLink.
                            if (params.maskedId) {
                                try {
                                    cls = Class.forName("com.taldalio.app.PrivateFoneInvite");
                                } catch (ClassNotFoundException e) {
                                    cls = null;
                                }
                                if (cls != null) {
                                    LoginController.getInstance().checkValidation(this.parent.code, true, cls);
                                    return;
                                }
                            }

                        } else {
                            Log.i("SMSEnterCode", "reset passcode succeeded. Go to passcode page");
                            LoginController controller = LoginController.getInstance();
                            controller.checkValidation(this.parent.code, true, null);
                            return;
                        }
                        SMSEnterCode code = this.parent.code;
                        Intent intent = new Intent(code, ActivationLink.class);
                        // NEW_TASK with CLEAR_TASK drops the back stack, so back cannot return to
                        // the code screen, and finish also ends this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        code.startActivity(intent);
                        code.finish();
                        return;

                    case 1:
                        // Status 1 leaves the user on the code screen to enter the code again.
                        SMSEnterCode.showInvalidCode(this.parent.code);
                        break;
                    default:
                        GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
                        return;
                }

            } else {
                GeneralUtils.showErrorScreen(this.parent.code, "status param is not valid");

            }
        } catch (JSONException e2) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e2);
            GeneralUtils.openScreen(this.parent.code, ErrorActivity.class);
        }
    }
}
