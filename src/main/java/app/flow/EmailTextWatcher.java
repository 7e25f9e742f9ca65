/*
 * Keeps the activation screen's hasDefaultDomain flag in step with the email text: text containing
 * @ clears it, and any other text, empty included, sets it. The default-domain view is shown or
 * hidden to match only when showDefaultDomain is on, but the flag changes either way.
 * EmailEditorActionListener reads the flag to decide whether to append the domain.
 */
package app.flow;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.login.ExistingUserActivation;

public final class EmailTextWatcher implements TextWatcher {
    public final ExistingUserActivation activation;

    public EmailTextWatcher(ExistingUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (editable.toString().contains("@")) {
            if (NuboParams.getInstance().showDefaultDomain) {
                this.activation.defaultDomainView.setVisibility(View.INVISIBLE);
            }
            this.activation.hasDefaultDomain = false;
            return;
        }
        if (NuboParams.getInstance().showDefaultDomain) {
            this.activation.defaultDomainView.setVisibility(View.VISIBLE);
        }
        this.activation.hasDefaultDomain = true;
    }
}
