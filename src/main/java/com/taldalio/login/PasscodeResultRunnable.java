/*
 * Handles the server's JSON reply to a passcode selection and routes the SelectPasscode screen
 * held by PasscodeSelectRequest according to the status.
 */
package com.taldalio.login;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.PasscodeSelectRequest;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasscodeResultRunnable implements Runnable {
    public final JSONObject result;
    public final PasscodeSelectRequest request;

    public PasscodeResultRunnable(PasscodeSelectRequest request, JSONObject result) {
        this.request = request;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            // A null result means no usable reply, so the error screen opens.
            if (this.result == null) {
                GeneralUtils.openScreen(this.request.passcodeScreen, ErrorActivity.class);
                return;
            }
            // A missing status or message throws JSONException, which leads to ErrorActivity. trId
            // is optional and becomes an empty string when absent.
            int i = this.result.getInt("status");
            String string = this.result.getString("message");
            String optString = this.result.optString("trId");
            Track.getInstance().trackSession("SelectPasscode", i, string);
            // Statuses rejected by checkStatus end here, before any branch below.
            if (!ParamValidator.checkStatus(i)) {
                GeneralUtils.showErrorScreen(this.request.passcodeScreen, "status param is not valid");
            } else if (i == 0) {
                // Status 0 means the passcode was rejected. The server text "Internal error" is
                // replaced by the localized string, other messages are shown as sent, and the
                // prompt text is reset.
                if (string.equalsIgnoreCase("Internal error")) {
                    SelectPasscode selectPasscode = this.request.passcodeScreen;
                    String result2 = selectPasscode.getResources().getString(R.string.internalError);
                    selectPasscode.showWrongPasscode(result2);
                } else {
                    this.request.passcodeScreen.showWrongPasscode(string);
                }
                this.request.passcodeScreen.enterPasscodeText.setText(R.string.selectPasscode);
            } else if (i == 1) {
                // Status 1 accepts it: secondFactorAuthType "none" goes straight to login, anything else to a
                // second factor with trId.
                this.request.params.passwordValidated = true;
                if (this.request.params.secondFactorAuthType.equals("none")) {
                    LoginController.getInstance().nuboAuthProcess(this.request.passcodeScreen);
                } else {
                    GeneralUtils.startSecondFactor(this.request.passcodeScreen, this.request.params.secondFactorAuthType, optString);
                }
            } else if (i != 2) {
                Log.e("nubo.Debugger", "setPasscode: unexpected status: " + this.result.getInt("status"));
                GeneralUtils.openScreen(this.request.passcodeScreen, ErrorActivity.class);
            } else {
                LoginController.getInstance().checkValidation(this.request.passcodeScreen, true, null);
            }
        } catch (JSONException e) {
            Log.e("nubo.Debugger", "setPasscode: Invalid json result from server", e);
            GeneralUtils.openScreen(this.request.passcodeScreen, ErrorActivity.class);
        }
    }
}
