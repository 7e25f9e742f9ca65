/*
 * Preference click that logs the user out through the settings fragment, passing false where the
 * density confirmation passes true, and reports the click as handled.
 */
package com.taldalio.login;

import androidx.preference.Preference;

public final class SettingsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public SettingsClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsActivity.SettingsFragment.logoutUser(this.settings, false);
        return true;
    }
}
