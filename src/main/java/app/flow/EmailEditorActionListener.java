/*
 * Acts only on the done action and consumes it by returning true; any other action returns false,
 * so the editor handles it itself.
 */
package app.flow;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taldalio.login.ExistingUserActivation;

/**
 * On the keyboard's done action, sends the activation link to the typed email.
 */
public final class EmailEditorActionListener implements TextView.OnEditorActionListener {
    public final ExistingUserActivation activation;

    public EmailEditorActionListener(ExistingUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ExistingUserActivation.hideKeyboard(this.activation);
            // When hasDefaultDomain is set, defaultDomain is appended to the typed text with no
            // separator, so text "abc" and domain D give "abcD". EmailTextWatcher keeps the flag
            // in step with whether the text holds an @.
            String email = this.activation.hasDefaultDomain ? this.activation.emailField.getText().toString() + this.activation.defaultDomain : this.activation.emailField.getText().toString();
            ExistingUserActivation.sendActivationLink(this.activation, email);
            return true;
        }
        return false;
    }
}
