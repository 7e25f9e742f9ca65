/*
 * Dispatches clicks on the OTP form by view id. Submit sends the typed code for checking. Cancel
 * sets the cancelOtp flag, resumes the login process and closes the form. Reset opens the
 * forgot-passcode screen with the OTP reset flag on and the biometric flag off.
 */
package com.taldalio.login;

import android.view.View;

import com.taldalio.api.NuboParams;

import app.client.support2.GeneralUtils;

/**
 * React to submit and cancel events
 * 
 */
public final class OtpButtonClickListener implements View.OnClickListener {

	public final OTPForm form;

	public OtpButtonClickListener(final OTPForm aForm) {
		form = aForm;
	}

	@Override
	public final void onClick(final View aView) {

		int otpID = (aView).getId();
		if (otpID == R.id.otpButton) {
			String otpString = form.otp.getText().toString();
			int inputSize = otpString.length();
			// Empty input is ignored. Otherwise submit stays disabled until a response task
			// re-enables it, which blocks duplicate submissions.
			if (inputSize > 0) {
				form.submitButton.setClickable(false);
				OTPForm.checkOtp(form, otpString);
			}
		} else if (otpID == R.id.btnCancel) {
			NuboParams.getInstance().cancelOtp = true;
			LoginController.getInstance().nuboAuthProcess(form);
			form.finish();
		} else if (otpID == R.id.resetOTP) {
			NuboParams.getInstance().resetBiometricFlag = false;
			NuboParams.getInstance().resetOtpFlag = true;
			GeneralUtils.openScreen(form, ForgotPasscode.class);
		}
	}

}
