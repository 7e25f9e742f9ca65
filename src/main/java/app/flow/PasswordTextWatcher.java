/*
 * Keeps the password screen's messages in step with typing: every edit hides the error text, and
 * an edit that leaves text in the field also hides the expired notice.
 */
package app.flow;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.taldalio.login.EnterPassword;

public final class PasswordTextWatcher implements TextWatcher {

    public final EnterPassword password;

    public PasswordTextWatcher(EnterPassword password) {
        this.password = password;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Hide error text immediately
        password.passwordError.setVisibility(View.INVISIBLE);

        // If text is present, hide the expired layout
        if (!TextUtils.isEmpty(editable)) {
            // Emptying the field leaves the expired notice in its current state.
            password.passwordExpired.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // No action needed
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // No action needed
    }
}
