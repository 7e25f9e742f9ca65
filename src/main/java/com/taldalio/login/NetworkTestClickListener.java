package com.taldalio.login;

import androidx.preference.Preference;

import navigation.ActivityNavigator;

import com.taldalio.util.Log;

/**
 * Opens the network test screen from the settings preference; returning true marks the click as
 * handled.
 */
public final class NetworkTestClickListener implements Preference.OnPreferenceClickListener {
	
	public final SettingsActivity.SettingsFragment fragment;
	
	public NetworkTestClickListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Log.e("SettingsActivity", "network_test");
		ActivityNavigator.openScreen(fragment.activity, NetworkTest.class);
		return true;
	}
}
