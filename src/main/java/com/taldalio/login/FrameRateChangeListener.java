/*
 * Decides whether a change to the frame-rate list preference is applied at once or only after the
 * user confirms it. When confirmRequired is false, the change is accepted as is. Otherwise a
 * cancelable dialog is shown and the change is refused for now. FrameRateConfirmListener then
 * stores the value and triggers logout, or CancelDialogListener just closes the dialog.
 */
package com.taldalio.login;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.taldalio.util.Log;

public final class FrameRateChangeListener implements Preference.OnPreferenceChangeListener
{
  public final SettingsActivity.SettingsFragment fragment;
  /**
   * Final and fixed at construction, so one listener instance always takes the same path.
   */
  public final boolean confirmRequired;
  public final ListPreference listPreference;

  public FrameRateChangeListener(SettingsActivity.SettingsFragment fragment, boolean confirmRequired, ListPreference listPreference) {
    this.fragment = fragment;
    this.confirmRequired = confirmRequired;
    this.listPreference = listPreference;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object value) {
    Log.i("SettingsActivity", "frame_rate. onPreferenceChange.  newValue: " + value);
    String newValue = (String) value;

    if (!this.confirmRequired)      return true;

    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getContext());
    builder.setCancelable(true);
    builder.setTitle(this.fragment.getString(R.string.frame_rate_confirm));
    builder.setMessage(this.fragment.getString(R.string.frame_rate_confirm_desc));
    builder.setPositiveButton(this.fragment.getString(R.string.ok),
            new FrameRateConfirmListener(this, newValue));
    builder.setNegativeButton(this.fragment.getString(R.string.cancel), new CancelDialogListener());
    builder.create().show();
    // Returning false keeps the old value for now; only the confirm button writes the new one.
    return false;
  }
}
