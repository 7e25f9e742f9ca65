/*
 * Validates a new session timeout entered in settings. The value is parsed as an integer, and a
 * number outside sessionTimeoutMin to sessionTimeoutMax takes the same path as text that is not a
 * number. An accepted value is stored in NuboParams and, when available, in SharedPreferences. A
 * rejected one shows an alert with the allowed range and returns false, so the preference keeps
 * its old value.
 */
package com.taldalio.login;

import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.taldalio.api.NuboParams;

public final class SessionTimeoutListener implements Preference.OnPreferenceChangeListener
{
  public final NuboParams settings;
  public final SettingsActivity.SettingsFragment fragment;
  
  
  public SessionTimeoutListener (SettingsActivity.SettingsFragment fragment, NuboParams settings)
  {
    this.fragment = fragment;
    this.settings = settings;
  }
  
  
  @Override
  public final boolean onPreferenceChange (Preference preference, Object newValue)
  {
    try
    {
      // newValue is cast to String. With a range of 5 to 60, "30" is accepted, while "90" and
      // "abc" both reach the catch block.
      int intValue = Integer.parseInt ((String) newValue);

      if ((intValue < settings.sessionTimeoutMin)
          || intValue > settings.sessionTimeoutMax)
      {
        // Throwing here sends an out-of-range number to the same alert as text that is not a
        // number.
        throw new NumberFormatException ();
      }
      
      settings.sessionTimeout = Integer.parseInt ((String) newValue);

      SharedPreferences prefs = settings.prefs;
      // Both prefs and its editor are null-checked; when either is missing, only the in-memory
      // value changes.
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit ();
        if (editor != null)
        {
          editor.putInt ("sessionTimeout", settings.sessionTimeout);
          // commit writes synchronously before the method returns true.
          editor.commit ();
        }
      }
    }
    catch (NumberFormatException e)
    {
      // The description string is formatted with the minimum and maximum, so the alert shows the
      // allowed range.
      String message = String.format (
        fragment.getString (R.string.timeout_invalid_desc),
        settings.sessionTimeoutMin, settings.sessionTimeoutMax);
      
      String title = fragment.getString (R.string.timeout_invalid_tile);
      AlertDialog.Builder alert = new AlertDialog.Builder (fragment.getContext ());

      alert.setCancelable (true);
    
      alert.setTitle (title);
      alert.setMessage (message);
      alert.setPositiveButton (
        fragment.getString(R.string.ok), new DismissDialogClickListener());
      alert.create().show();
      
      // Returning false tells the preference to reject the new value.
      return false;
    }
    
    return true;
  }
}
