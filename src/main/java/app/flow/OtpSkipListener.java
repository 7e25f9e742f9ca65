/*
 * Handles the skip button of the OTP security dialog: it marks OTP as cancelled in the shared
 * settings, runs the login authentication with the form, then finishes the form and dismisses the
 * dialog.
 */
package app.flow;

import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;
import com.taldalio.login.OTPForm;

public final class OtpSkipListener implements View.OnClickListener {

    public final OTPForm form;

    public OtpSkipListener(OTPForm form) {
        this.form = form;
    }

    // Override the onClick method from View.OnClickListener
    @Override
    public final void onClick(View view) {
        NuboParams.getInstance().cancelOtp = true;

        LoginController.getInstance().nuboAuthProcess(form);

        form.finish();

        // Dismiss the security dialog
        form.popDialog.dismiss();
    }
}
