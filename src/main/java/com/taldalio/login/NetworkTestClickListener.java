/*
 * Opens the NetworkTest screen from the fragment's activity when a settings preference is clicked.
 * It returns true to report the click as handled.
 */
package com.taldalio.login;

import androidx.preference.Preference;

import app.client.support2.GeneralUtils;

import com.taldalio.util.Log;

public final class NetworkTestClickListener implements Preference.OnPreferenceClickListener {
	
	public final SettingsActivity.SettingsFragment fragment;
	
	public NetworkTestClickListener(SettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The log line only records that the preference was tapped.
		Log.e("SettingsActivity", "network_test");
		GeneralUtils.openScreen(fragment.activity, NetworkTest.class);
		return true;
	}
}
