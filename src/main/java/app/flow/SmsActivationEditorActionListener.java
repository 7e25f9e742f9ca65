/*
 * Only the Done action is consumed: it hides the keyboard before sending the activation link and
 * returns true, so no default editor handling follows. Every other action returns false and is
 * left to the default handling.
 */
package app.flow;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taldalio.login.SMSUserActivation;

/**
 * Handles the "Done" action on the SMS Activation screen:
 * hides the keyboard and sends the activation link.
 */
public final class SmsActivationEditorActionListener implements TextView.OnEditorActionListener {

    public final SMSUserActivation activation;

    public SmsActivationEditorActionListener(final SMSUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public boolean onEditorAction(final TextView exampleView, final int actionId,
                                  final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            SMSUserActivation.hideSoftKeyboard(activation);
            activation.sendActivationLink();
            return true;
        }

        return false;
    }
}
