/*
 * Handles a click on the settings preference it is attached to: it writes an error-level log
 * entry, opens the AboutDevice screen from the fragment's activity, and returns true so the click
 * counts as handled.
 */
package com.taldalio.login;

import androidx.preference.Preference;

import app.client.support2.GeneralUtils;

import com.taldalio.util.Log;

public final class AboutClickListener implements Preference.OnPreferenceClickListener
{
  public final SettingsActivity.SettingsFragment fragment;
  
  public AboutClickListener (SettingsActivity.SettingsFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final boolean onPreferenceClick (Preference preference)
  {
    Log.e ("SettingsActivity", "about");
    
    GeneralUtils.openScreen (fragment.activity, AboutDevice.class);
    
    return true;
  }
}
