/*
 * Copies the chosen entry's label into the activation screen's country code field whenever the
 * spinner selection changes, indexing the options array by spinner position.
 */
package app.flow;

import android.view.View;
import android.widget.AdapterView;

import com.taldalio.login.SMSUserActivation;

public final class OptionSelectedListener implements AdapterView.OnItemSelectedListener {

    public final SMSUserActivation activation;
    public final OptionItem[] options;

    public OptionSelectedListener(final SMSUserActivation activation, final OptionItem[] options) {
        this.activation = activation;
        this.options = options;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        // A position outside the array, such as a spinner holding more items than options, is
        // ignored and the field keeps its text.
        if (position < options.length && position >= 0) {
            activation.countryCodeField.setText(options[position].label);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Don't do anything
    }
}
