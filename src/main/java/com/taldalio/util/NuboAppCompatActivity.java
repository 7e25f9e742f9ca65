/*
 * AppCompat base activity whose onStart and onStop call NuboActivity's static activityStart and
 * activityStop, so activities from both base classes share one started counter and one listener.
 * onCreate checks that ClientApp is initialized and otherwise restarts through the package's
 * launch intent before applying a fullscreen layout flag. onResume sends the user to
 * WifiDisableActivity while wifiDisable is set.
 */
package com.taldalio.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.WifiDisableActivity;

import app.client.support2.GeneralUtils;

/* Base AppCompat activity. It tracks the activity lifecycle
 * and updates the <code>NuboLifecycleListener</code> listener.
 */
public abstract class NuboAppCompatActivity extends AppCompatActivity {
	private final static String TAG = "NuboAppCompatActivity";

	@Override
	public void onResume() {
		super.onResume();
		// Wi-Fi is disabled: open WifiDisableActivity unless it is already shown.
		NuboParams tempNuboParams = NuboParams.getInstance();
		// The class check stops WifiDisableActivity from reopening itself on each resume; no
		// redirect happens when the connection state equals 2.
		if (tempNuboParams.wifiDisable && !getClass().equals(WifiDisableActivity.class)
				&& ConnectionState.getInstance().state != 2) {
			try {
				// The class is loaded by name, so a ClassNotFoundException is possible, and the
				// fallback opens ErrorActivity.
				GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				GeneralUtils.openScreen(this, ErrorActivity.class);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ClientApp.isInitialized()) {
			// App not initialized: restart through the launch activity of this package
			String packageName = getPackageName();
			String tag = "NuboAppCompatActivity";
			android.util.Log.e(tag, "App not initialized. Try to open main activity. packageName: " + packageName);
			Intent startActivityIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (startActivityIntent != null) {
				// The launch intent gets the action ACTION_NUBO_START and loses the launcher
				// category, so the launch activity can tell this restart from a normal launch.
				startActivityIntent.setAction("ACTION_NUBO_START");
				startActivityIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
				android.util.Log.e(tag, "Found launch intent: " + startActivityIntent.toString());
				startActivity(startActivityIntent);
			} else {
				android.util.Log.e(tag, "Launch activity not found. Exit process!");
				// With no launch activity the process ends here and finish below is never reached.
				System.exit(0);
			}
			// finish does not stop onCreate, so the window setup below still runs on the finishing
			// activity.
			finish();
		}
		Window decorWindow = getWindow();
		if (decorWindow != null) {
			View decorView = decorWindow.getDecorView();
			if (decorView != null) {
				// The flag lets content lay out behind the status bar.
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Increments the shared counter, and the first started activity triggers onNuboStart.
		NuboActivity.activityStart(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		NuboActivity.activityStop(this);
	}
}
