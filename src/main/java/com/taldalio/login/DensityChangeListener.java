/*
 * Guards changes to a density ListPreference. When confirmRequired is set, a change is held back
 * and a dialog asks first. DensityConfirmListener then writes the chosen value and logs the user
 * out, while DismissDialogListener only closes the dialog. Without confirmation the change is
 * accepted at once.
 */
package com.taldalio.login;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.taldalio.util.Log;

/**
 * Listens for density changes and asks for confirmation when it is required.
 */
public final class DensityChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * Fixed at construction; decides for every change whether the dialog appears.
     */
    public final boolean confirmRequired;
    public final ListPreference densityPreference;
    public final SettingsActivity.SettingsFragment settings;

    public DensityChangeListener(SettingsActivity.SettingsFragment settings, boolean confirmRequired, ListPreference listPreference) {
        this.settings = settings;
        this.confirmRequired = confirmRequired;
        this.densityPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object o) {
        Log.i("SettingsActivity", "density. onPreferenceChange.  newValue: " + o);
        // A ListPreference delivers its new value as a String.
        String densityValue = (String) o;
        if (confirmRequired) {
            AlertDialog.Builder builder = new AlertDialog.Builder(settings.getContext());
            builder.setCancelable(true);
            builder.setTitle(settings.getString(R.string.density_confirm));
            builder.setMessage(settings.getString(R.string.density_confirm_desc));
            builder.setPositiveButton(settings.getString(R.string.ok), new DensityConfirmListener(this, densityValue));
            builder.setNegativeButton(settings.getString(R.string.cancel), new DismissDialogListener());
            builder.create().show();
            // Returning false tells the preference framework not to store the value now; it is
            // stored only if OK is pressed.
            return false;
        }
        // No dialog here, so the framework stores the value and no logout is triggered.
        return true;
    }
}
