/*
 * Shows the app settings screen: the activity hosts a SettingsFragment built from the
 * nubo_root_preferences resource and maps the action bar's up button to back. The fragment's
 * onCreatePreferences shows or hides entries from boolean resources and login state, labels
 * density choices with pixel sizes from the real display size, attaches listener objects to the
 * entries, copies in any custom preferences held by ClientApp, and finally hides the keys listed
 * in disableSettingItems. logoutUser sends the logout request and shows a toast.
 */
package com.taldalio.login;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;
import com.taldalio.util.NuboAppCompatActivity;

import java.util.ArrayList;

public class SettingsActivity extends NuboAppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.e("SettingsActivity", "onCreate..");
		// Passes null rather than the saved state, so the superclass restores nothing and a new
		// fragment is installed each time.
		super.onCreate(null);

		Window w = getWindow();
		// Flag 0 clears any system UI visibility flags, such as fullscreen, on the decor view.
		if(w != null) {
			View v = w.getDecorView();
			if (v != null)
				v.setSystemUiVisibility(0);
		}


		setContentView(R.layout.settings_activity);
		SettingsFragment settingsFragment = new SettingsFragment();
		// activity must be set before the transaction commits, because onCreatePreferences reads
		// its window manager.
		settingsFragment.activity = this;
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.settings, settingsFragment)
						.commit();
		//initialize actionbar
		ActionBar actionBar = getSupportActionBar();

		// Set the action bar back button to look like an up button
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

	}

	public static class SettingsFragment extends PreferenceFragmentCompat {

		public SettingsActivity activity;

		/**
		 * Builds the logout URL from the stored login token and the cache flag, starts the request
		 * with a Handler on the calling thread, and shows the toast at once without waiting for a
		 * reply.
		 */
		public static void logoutUser(SettingsFragment fragment, boolean deleteCacheDeviceData) {
			Log.e("SettingsActivity", "logout_user. deleteCacheDeviceData: "+deleteCacheDeviceData);
			String url = ApiUrls.logoutUserUrl(NuboParams.getInstance().loginToken, deleteCacheDeviceData);
			final Handler handler = new Handler();
			new SettingsApiRequest(fragment, url, handler).start();
			Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.logout_sent),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.nubo_root_preferences, rootKey);

			final Resources resources = ClientApp.getAppContext().getResources();
			final NuboParams nuboParams = NuboParams.getInstance();
			Preference sendLogPref = findPreference("send_logs");
			sendLogPref.setOnPreferenceClickListener(new ShowLogsClickListener(this, resources));
			if (resources.getBoolean(R.bool.nuboSettingsHideSendLogs)) {
				sendLogPref.setVisible(false);
			}

			// Login state is the presence of a non-empty login token; it decides the logout entry
			// and is passed to the density and frame-rate listeners.
			boolean isLogin = true;

			if (nuboParams.loginToken == null || nuboParams.loginToken.isEmpty()) {
				isLogin = false;
			}

			Preference logoutPref = findPreference("logout");

			if (isLogin && !resources.getBoolean(R.bool.nuboSettingsHideLogout))
			{
				logoutPref.setVisible(true);
				logoutPref.setOnPreferenceClickListener(new SettingsClickListener(this));

			} else {
				logoutPref.setVisible(false);
			}



			ListPreference densityPref = (ListPreference) findPreference("density");
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// Real size includes the system bars. Entry 0 uses it as is, entry 1 divides by
			// divider1 and later entries by divider2; dividers become 2 and 3 when both sides
			// exceed 1200 pixels. A 1080 x 2340 screen gives 1080 x 2340, 720 x 1560 and 540 x
			// 1170; a 1600 x 2560 one gives 1600 x 2560, 800 x 1280 and 533 x 853.
			display.getRealSize(size);
			String[] densityEntries = resources.getStringArray(R.array.density_entries);
			String[] densityEntries1 = new String[densityEntries.length];
			float divider1 = 1.5f;
			float divider2 = 2.0f;
			if (size.x > 1200 && size.y > 1200) {
				divider1 = 2.0f;
				divider2 = 3.0f;
			}
			for (int i = 0; i < densityEntries.length; i++) {
				int width, height;
				if (i == 0) {
					width = (int)(size.x/1.0f);
					height = (int)(size.y/1.0f);
				} else if (i == 1) {
					width = (int)(size.x/divider1);
					height = (int)(size.y/divider1);
				}  else {
					width = (int)(size.x/divider2);
					height = (int)(size.y/divider2);
				}
				densityEntries1[i] = String.format("%s (%d x %d %s)", densityEntries[i], width, height, resources.getString(R.string.pixels));
			}

			// Only the labels are replaced; the stored entry values stay as the resource defines
			// them.
			densityPref.setEntries(densityEntries1);
			DensityChangeListener dl = new DensityChangeListener(this, isLogin, densityPref);
			densityPref.setOnPreferenceChangeListener(dl);

			ListPreference framerate = (ListPreference) findPreference("frame_rate");
			FrameRateChangeListener fl = new FrameRateChangeListener(this, isLogin, framerate);
			framerate.setOnPreferenceChangeListener(fl);

			EditTextPreference managementUrlEdit = (EditTextPreference) findPreference("management_url");
			managementUrlEdit.setText(nuboParams.getMgmtUrl());
			managementUrlEdit.setOnPreferenceChangeListener(new SettingsChangeListener(nuboParams));
			if (resources.getBoolean(R.bool.nuboSettingsHideManagementURL)) {
				managementUrlEdit.setVisible(false);
			}
			EditTextPreference sessionTimeout = (EditTextPreference) findPreference("session_timeout");
			// The session timeout entry is shown, with its current value, only when the feature is
			// enabled.
			if (nuboParams.sessionTimeoutEnabled) {
				sessionTimeout.setText(String.valueOf(nuboParams.sessionTimeout));
				sessionTimeout.setOnPreferenceChangeListener(new SessionTimeoutListener(this, nuboParams));

			} else {
				sessionTimeout.setVisible(false);
			}
			Preference aboutPref = findPreference("about");
			aboutPref.setSummary(getResources().getString(R.string.app_name)+" " + ClientApp.versionName);
			aboutPref.setOnPreferenceClickListener(new AboutClickListener(this));
			Preference networkTestPref = findPreference("network_test");
			networkTestPref.setOnPreferenceClickListener(new NetworkTestClickListener(this));
			if (resources.getBoolean(R.bool.nuboSettingsHideNetworkTest)) {
				networkTestPref.setVisible(false);
			}

			// Each custom preference is copied into a new Preference for this fragment's context,
			// keeping only its title, summary and click listener.
			ArrayList<Preference> customprefs = ClientApp.getInstance().customPreferences;
			if (customprefs != null) {
				PreferenceScreen advancedScreen = this.getPreferenceScreen();
				Log.e("SettingsActivity", "customPreferences.size: "+customprefs.size());
				for(Preference pr: customprefs) {
					Preference newpref = new Preference(this.getContext());
					newpref.setTitle(pr.getTitle());
					newpref.setSummary(pr.getSummary());
					newpref.setOnPreferenceClickListener(pr.getOnPreferenceClickListener());
					advancedScreen.addPreference(newpref);
					
				}
			}

			// Runs last, so it can hide any keyed entry shown above; listed keys with no matching
			// preference are skipped.
			String disableItems = resources.getString(R.string.disableSettingItems);
			if (disableItems != null && !disableItems.isEmpty()) {
				String disableArray[] = disableItems.split(",");
				for (String pref : disableArray) {
					Preference pref1 = findPreference(pref);
					if (pref1 == null) { continue; }
					Log.e("SettingsActivity", "hide preference: "+pref);
					pref1.setVisible(false);
				}
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		// The up button acts as back.
		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
