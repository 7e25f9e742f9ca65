/*
 * Passes each new value of its preference, cast to String, to setMgmtUrl on the shared NuboParams.
 * It returns true so the preference keeps the value.
 */
package com.taldalio.login;

import androidx.preference.Preference;

import com.taldalio.api.NuboParams;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener
{
  public final NuboParams settings;
  
  public SettingsChangeListener (NuboParams settings)
  {
    this.settings = settings;
  }
  
  
  @Override
  public final boolean onPreferenceChange (Preference preference, Object newValue)
  {
    settings.setMgmtUrl((String)newValue);
    return true;
  }
}
