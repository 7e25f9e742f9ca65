/*
 * Watches an OTP input field and hides the form's error text once the field holds at least one
 * character; the other two callbacks do nothing.
 */
package app.flow;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.taldalio.login.OTPForm;

public final class OtpErrorHider implements TextWatcher {

    public final OTPForm form;

    public OtpErrorHider(OTPForm form) {
        this.form = form;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Clearing the field leaves the error text as it is.
        if (!TextUtils.isEmpty(editable)) {
            form.errorText.setVisibility(View.INVISIBLE);
        }
    }

    // No-op methods for required TextWatcher implementation
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
}
