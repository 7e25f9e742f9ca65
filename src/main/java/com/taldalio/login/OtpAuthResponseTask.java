/*
 * Applies the server's reply to an OTP authentication request to the OTP form. It first makes the
 * form usable again and clears the disconnect flag, then branches on the reply's status. A null
 * reply or unreadable JSON opens the error screen. Status 1 marks biometric validation done and
 * continues the login flow, status 4 handles a locked password, and 30 and 31 show the security
 * dialog.
 */
package com.taldalio.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import app.client.support2.ParamValidator;
import app.client.support2.GeneralUtils;
import app.flow.OtpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for handling a response from otpAuth
 */
public final class OtpAuthResponseTask implements Runnable {
	public final OtpRequest owner;
	public final JSONObject response;

	public OtpAuthResponseTask(final OtpRequest aOtpRequest, final JSONObject aJSONObject) {
		owner = aOtpRequest;
		response = aJSONObject;
	}

	@Override
	public final void run() {
		// Done before any branch, so every outcome, including the error paths, re-enables the
		// submit button that the click listener disabled.
		owner.form.progressBar.setVisibility(View.INVISIBLE);
		owner.form.submitButton.setClickable(true);
		NuboParams.getInstance().disconnect = false;

		if (response == null) {
			GeneralUtils.openScreen(owner.form, ErrorActivity.class);
			return;
		}
		try {
			// getInt and getString throw when a key is missing, which sends the reply to the catch
			// block. Both status and message are therefore required, even though message is only
			// logged.
			final int status = response.getInt("status");
			final String message = response.getString("message");
			if (!ParamValidator.checkStatus(status)) {
				GeneralUtils.showErrorScreen(owner.form, "status param is not valid");
				return;
			}
			int otpMaxTries = NuboParams.getInstance().otpMaxTries;
			Log.e("OTPForm", "status: " + status + ", message: " + message + ", disableResendDialog: false");
			switch (status) {
			case 1:
				NuboParams.getInstance().biometricValidated = true;
				LoginController.getInstance().nuboAuthProcess(owner.form);
				break;
			case 4:
				// optInt falls back to 0 when the key is absent. Only the value 3 leads to
				// SMSEnterCode, and every other value goes to PasswordLock.
				int deviceApprovalType = response.optInt("deviceapprovaltype", 0);
				Log.e("OTPForm", "password lock event. deviceApprovalType: " + deviceApprovalType);
				NuboParams.getInstance().passwordLocked = true;
				if (deviceApprovalType == 3) {
					GeneralUtils.openScreen(owner.form, SMSEnterCode.class);
				} else {
					GeneralUtils.openScreen(owner.form, PasswordLock.class);
				}
				break;
			case 30:
			case 31:
				OTPForm.showSecurityDialog(owner.form);
				break;
			default:
				// Any unhandled status counts as a wrong code; once attempts reach otpMaxTries the
				// security dialog replaces the error text.
				if (owner.form.wrongAttempts >= otpMaxTries) {
					OTPForm.showSecurityDialog(owner.form);
				} else {
					// The "&1" placeholder in the string is replaced with the current
					// wrongAttempts count. That count is not changed here.
					String errorMsg = owner.form.getString(R.string.wrongOtpCode).replace("&1",
							String.valueOf(owner.form.wrongAttempts));
					OTPForm.displayError(owner.form, errorMsg);
					((InputMethodManager) owner.form.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_FORCED, 1); // toggle the softkeyboard
				}
				break;
			}
		} catch (JSONException e) {
			Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
			GeneralUtils.openScreen(owner.form, ErrorActivity.class);
		}
	}
}
