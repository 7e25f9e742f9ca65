/*
 * Applies the server's reply to an OTP resend to the form. After re-enabling submit, a null reply
 * or a JSON error opens the error screen. Status 1 resets the wrong-attempt count and restarts the
 * countdown. Statuses 10 and 0 show an error and hide the clock, and other valid statuses change
 * nothing further.
 */
package com.taldalio.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import app.client.support2.ParamValidator;
import app.client.support2.GeneralUtils;
import app.flow.OtpResendRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Responsible for handling a response from resendOtp.
 * 
 */
public final class OtpResendResponseTask implements Runnable {
	public final OtpResendRequest owner;
	public final JSONObject response;

	public OtpResendResponseTask(final OtpResendRequest aOtpRequest, final JSONObject aJSONObject) {
		owner = aOtpRequest;
		response = aJSONObject;
	}

	@Override
	public final void run() {
		NuboParams.getInstance().disconnect = false;
		owner.form.submitButton.setClickable(true);
		if (response == null) {
			GeneralUtils.openScreen(owner.form, ErrorActivity.class);
			return;
		}
		try {
			final int status = response.getInt("status");
			final String message = response.getString("message");
			if (!ParamValidator.checkStatus(status)) {
				GeneralUtils.showErrorScreen(owner.form, "status param is not valid");
				return;
			}
			switch (status) {
			case 1:
				// A fresh code was sent, so earlier wrong attempts no longer count toward the
				// security-dialog limit.
				owner.form.wrongAttempts = 0;
				if (owner.form.clockEnabled) {
					// Pending ticks are removed before reposting, so the countdown runnable is
					// never queued twice. mStartTime marks the new start, and the first tick fires
					// after one second.
					owner.form.checkHandler.removeCallbacks(owner.form.toggleCountDownClock);
					owner.form.pendingRetry = true;
					owner.form.mStartTime = System.currentTimeMillis();
					owner.form.checkHandler.postDelayed(owner.form.toggleCountDownClock, 1000L);
					owner.form.countDownClock.setVisibility(View.VISIBLE);
				}
				// The display is reset to the full lifetime even when the clock is disabled.
				owner.form.updateCountDownClockView(owner.form.timeToLiveSec);
				((InputMethodManager) owner.form.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 1);

				break;
			case 10:
				OTPForm.displayError(owner.form,
						owner.form.getResources().getString(R.string.invalidPhoneNumber));
				owner.form.countDownClock.setVisibility(View.INVISIBLE);
				break;
			case 0:
				// Status 0 shows the server's own message, while status 10 uses a local string.
				OTPForm.displayError(owner.form, message);
				owner.form.countDownClock.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
			GeneralUtils.openScreen(owner.form, ErrorActivity.class);
		}
	}

}
