/*
 * Confirm-button handler for the frame-rate dialog. It writes the pending value straight into the
 * list preference, closes the dialog, and then logs the user out through the settings fragment, so
 * the new value is stored before logout starts.
 */
package com.taldalio.login;

import android.content.DialogInterface;

public final class FrameRateConfirmListener implements DialogInterface.OnClickListener
{
  public final FrameRateChangeListener owner;
  public final String newValue;

  public FrameRateConfirmListener(FrameRateChangeListener owner, String newValue)
  {
    this.owner = owner;
    this.newValue = newValue;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    this.owner.listPreference.setValue(this.newValue);
    dialogInterface.dismiss();
    SettingsActivity.SettingsFragment.logoutUser(this.owner.fragment, true);
  }

}
