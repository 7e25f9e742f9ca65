/*
 * Decides where the passcode screen goes after the server checks an entered passcode, running on
 * the handler PasscodeRequest posts to. It reads status, message and an optional trId, records the
 * session, then rejects statuses ParamValidator refuses. The status switch either updates the
 * screen in place, starts another flow through LoginController or GeneralUtils, or picks a screen
 * class that is opened once after the switch. Apart from the null and invalid-status returns,
 * every path ends by making the OK button clickable again.
 */
package app.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.DisableUserDevice;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.PasswordLock;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.login.SelectPasscode;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasscodeResultTask implements Runnable {

    public final PasscodeRequest task;
    public final JSONObject response;

    public PasscodeResultTask(PasscodeRequest task, JSONObject response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        // A null reply opens the error screen and returns before the OK button is re-enabled.
        if (response == null) {
            GeneralUtils.openScreen(task.passcode, ErrorActivity.class);
            return;
        }

        try {
            int statusCode = response.getInt("status");
            // Unlike trId, message is read with getString, so a reply without it throws
            // JSONException and ends on the error screen.
            String message = response.getString("message");
            String trId = response.optString("trId");

            // Tracking runs before validation, so refused statuses are recorded too.
            Track.getInstance().trackSession("EnterPasscode", statusCode, message);

            if (!ParamValidator.checkStatus(statusCode)) {
                GeneralUtils.showErrorScreen(task.passcode, "status param is not valid");
                return;
            }

            NuboParams settings = NuboParams.getInstance();

            // Stays null for branches that navigate on their own or stay on the screen; only a
            // non-null value is opened after the switch.
            Class<?> nextActivity = null;
            EnterPasscode passcode = task.passcode; // Shortcut

            switch (statusCode) {
                case 0: // Passcode rejected
                    // Only this message, compared ignoring case, keeps the user on the screen to
                    // retry; any other status-0 message goes to the error screen.
                    if ("Invalid passCode".equalsIgnoreCase(message)) {
                        passcode.secondLayout.setVisibility(View.VISIBLE);
                        passcode.passcodeField.setText("");
                        // Clear drawables
                        passcode.passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                        // Adjust padding to 17dp
                        passcode.passcodePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17.0f, passcode.getResources().getDisplayMetrics());
                        // The 17dp value is converted with the device's display metrics and
                        // truncated for the left padding; at density 2.0 it becomes 34.0f, then 34
                        // px.
                        passcode.passcodeField.setPadding((int) passcode.passcodePadding, 0, 0, 0);
                        break;
                    }
                    nextActivity = ErrorActivity.class;
                    break;

                case 1: // Passcode accepted
                    NuboParams.getInstance().disconnect = false;
                    settings.passwordValidated = true;

                    // A null secondFactorAuthType would throw NullPointerException here, which the
                    // JSONException handler does not catch.
                    if (settings.secondFactorAuthType.equals("none")) {
                        // This break and the one after the else both leave nextActivity null, so
                        // no screen is opened after the switch.
                        LoginController.getInstance().nuboAuthProcess(passcode);
                        break;
                    } else {
                        GeneralUtils.startSecondFactor(passcode, settings.secondFactorAuthType, trId);
                    }
                    break;

                case 4: // Device approval required
                    // optInt falls back to 0 when the field is missing, so such a reply goes to
                    // PasswordLock unless SMS activation is on.
                    int deviceApprovalType = response.optInt("deviceapprovaltype", 0);
                    NuboParams.getInstance().passwordLocked = true;

                    // Example: smsActivation false with type 0 gives PasswordLock; smsActivation
                    // true, or type 3, gives SMSEnterCode.
                    if (!settings.smsActivation && deviceApprovalType != 3) {
                        nextActivity = PasswordLock.class; // Activity: PasswordLock
                    } else {
                        nextActivity = SMSEnterCode.class; // Activity: SMSEnterCode
                    }
                    break;

                case 5: // Disabled user device
                    // disableStatus, adminName and adminEmail here carry the status and the
                    // admin contact details read from the reply.
                    settings.disableStatus = statusCode;
                    // optString yields an empty string for a missing field, and toString on a
                    // String returns the same string.
                    settings.adminName = response.optString("adminName").toString();
                    settings.adminEmail = response.optString("adminEmail").toString();
                    nextActivity = DisableUserDevice.class;
                    break;

                case 6: // Disabled user device, with organization name
                    // Status 6 stores the same fields as status 5 plus orgName and opens the same
                    // screen.
                    settings.disableStatus = statusCode;
                    settings.adminName = response.optString("adminName").toString();
                    settings.adminEmail = response.optString("adminEmail").toString();
                    settings.orgName = response.optString("orgName").toString();
                    nextActivity = DisableUserDevice.class; // Activity: DisableUserDevice
                    break;

                // The request could not revalidate on its own, so the validation flow runs again.
                case 2: // Expired Login Token
                    Log.e("nubo.Debugger", "EnterPasscode::STATUS_EXPIRED_LOGIN_TOKEN");
                    // nextActivity stays null, so nothing else opens here.
                    LoginController.getInstance().checkValidation(passcode, true, null);
                    break;

                case 7: // Expired Passcode / Change Passcode Required

                    Bundle extras = new Bundle();
                    // The old passcode reaches whichever change screen is launched below under the
                    // key old_passcode.
                    extras.putString("old_passcode", task.oldPasscode);

                    // passcodeType 1 leads to a password screen marked with expired_passcode 7;
                    // any other type goes to SelectPasscode without that flag.
                    if (settings.passcodeType == 1) {
                        extras.putInt("expired_passcode", 7);

                        // A non-empty virtualKeyboardTransKey selects the virtual-keyboard
                        // password screen; otherwise the plain EnterPassword screen opens.
                        if (!TextUtils.isEmpty(NuboParams.getInstance().virtualKeyboardTransKey)) {
                            try {
                                // The virtual keyboard screen is loaded by name
                                final Class<?> nextActivityClass = Class.forName("com.taldalio.login.EnterPasswordVirtualKeyboard");
                                GeneralUtils.launchActivity(passcode, nextActivityClass, extras, true);
                                break;
                            } catch (ClassNotFoundException e) {
                                // If the class cannot be loaded at run time, the error screen
                                // opens after the switch.
                                e.printStackTrace();
                                nextActivity = ErrorActivity.class; // Error: If class not found
                                break;
                            }
                        } else {
                            GeneralUtils.launchActivity(passcode, EnterPassword.class, extras, true); // Activity: EnterPassword
                        }
                    } else {
                        GeneralUtils.launchActivity(passcode, SelectPasscode.class, extras, true); // Activity: SelectPasscode
                    }
                    break;

                default:
                    nextActivity = ErrorActivity.class; // Error
                    break;
            }

            // Open the screen selected above, if any
            if (nextActivity != null) {
                GeneralUtils.openScreen(passcode, nextActivity);
            }


        } catch (JSONException e) {
            Log.e("nubo.Debugger", "checkPasscode: you should never got here!", e);
            GeneralUtils.openScreen(task.passcode, ErrorActivity.class);
        }

        // Reached after the switch and after the JSON error path.
        task.passcode.okButton.setClickable(true);
    }
}
