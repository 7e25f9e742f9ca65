package com.taldalio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.WifiDisableActivity;

import app.client.support2.GeneralUtils;

/* Base activity. It tracks the activity lifecycle
 * and updates the <code>NuboLifecycleListener</code> listener.
 */
public abstract class NuboActivity extends Activity {
	private final static String TAG = "NuboActivity";

	/** Counts the number of started activities in this application. */
	private static int started = 0;

	public static NuboLifecycleListener nuboLifecycleListener = null;

	@Override
	public void onResume() {
		super.onResume();
		// Wi-Fi is disabled: open WifiDisableActivity unless it is already shown.
		NuboParams tempNuboParams = NuboParams.getInstance();
		// State 2 is excluded, so the Wi-Fi screen is not opened in that connection state.
		if (tempNuboParams.wifiDisable && !getClass().equals(WifiDisableActivity.class)
				&& ConnectionState.getInstance().state != 2) {
			try {
				GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				GeneralUtils.openScreen(this, ErrorActivity.class);
			}
		}
	}

	public static void activityStart(Activity activity) {
		//Called when any activity from this application is started.  
		started++;
		//If the activity that started is the first one then notify the listener.
		if (started == 1 && nuboLifecycleListener != null) {
			nuboLifecycleListener.onNuboStart();
		}
	}

	public static void activityStop(Activity activity){
		// Called when any activity from this application has stopped
		started--;
		// If the activity that stopped is the last one then notify the listener
		if (started == 0 && nuboLifecycleListener !=null)
			nuboLifecycleListener.onNuboStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ClientApp.isInitialized()) {
			// App not initialized: restart through the launch activity of this package
			String packageName = getPackageName();
			String tag = "NuboActivity";
			android.util.Log.e(tag, "App not initialized. Try to open main activity. packageName: " + packageName);
			Intent startActivityIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (startActivityIntent != null) {
				startActivityIntent.setAction("ACTION_NUBO_START");
				startActivityIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
				android.util.Log.e(tag, "Found launch intent: " + startActivityIntent.toString());
				startActivity(startActivityIntent);
			} else {
				android.util.Log.e(tag, "Launch activity not found. Exit process!");
				// With no launch activity there is no way to rebuild the app state, so the process
				// exits.
				System.exit(0);
			}
			// Execution continues past finish, so the window flag below is still applied to the
			// finishing activity.
			finish();
		}
		Window decorWindow = getWindow();
		if (decorWindow != null) {
			View decorView = decorWindow.getDecorView();
			if (decorView != null) {
				// Lets content lay out beneath the status bar.
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Paired with activityStop in onStop; subclasses overriding these must call super to keep
		// the count balanced.
		activityStart(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		activityStop(this);
	}
}
