package app.flow;

import android.view.View;

import com.taldalio.login.OTPForm;

/**
 * Requests a new OTP, then closes the security dialog.
 */
public final class OtpCancelListener implements View.OnClickListener {

    public final OTPForm form;

    public OtpCancelListener(OTPForm form) {
        this.form = form;
    }

    // Override the onClick method from View.OnClickListener
    @Override
    public final void onClick(View view) {
        form.requestOtp();

        // Dismiss the security dialog
        form.popDialog.dismiss();
    }
}
