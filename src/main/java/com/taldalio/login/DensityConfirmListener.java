/*
 * Positive-button handler of the density dialog: stores the value captured when the change was
 * requested, closes the dialog, then logs the user out.
 */
package com.taldalio.login;

import android.content.DialogInterface;

/**
 * Called after the density dialog is confirmed, sets the density value.
 */
public final class DensityConfirmListener implements DialogInterface.OnClickListener {
    public final DensityChangeListener parent;
    public final String densityValue;

    public DensityConfirmListener(DensityChangeListener parent, String densityValue) {
        this.parent = parent;
        this.densityValue = densityValue;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // setValue stores the value without calling the change listener, so the dialog does not
        // open again.
        parent.densityPreference.setValue(densityValue);
        dialogInterface.dismiss();
        SettingsActivity.SettingsFragment.logoutUser(parent.settings, true);
    }
}
