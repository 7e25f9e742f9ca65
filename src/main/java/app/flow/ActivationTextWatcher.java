/*
 * Clears the phone-number error state on the SMS activation screen as soon as the watched text is
 * edited; the before and after callbacks do nothing.
 */
package app.flow;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.taldalio.login.R;
import com.taldalio.login.SMSUserActivation;

public final class ActivationTextWatcher implements TextWatcher {
    public final SMSUserActivation activation;

    public ActivationTextWatcher(final SMSUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Don't do anything
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
        // Don't do anything
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // Runs on every keystroke, so the first edit after an error resets the field's background
        // to the rounded drawable and hides the error text.
        activation.phoneNumberField.setBackgroundResource(R.drawable.rounded);
        activation.errorText.setVisibility(View.INVISIBLE);
    }
}
