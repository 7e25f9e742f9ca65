/*
 * Launch screen that prepares the window and settings, runs checks, then schedules a
 * ValidationTask. onCreate pins the font scale to 1 and may hand off to CheckPermissions. It also
 * copies launch-intent extras into ClientApp and NuboParams, resets notification fields and picks
 * the splash delay. When rootCheckEnabled is set, it tests a chain of root signs and on any hit
 * opens FatalErrorActivity in a cleared task. onResume posts the ValidationTask after splashDelay,
 * and onAttachedToWindow records the display cutout's top inset in DeviceParams.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.flow.RootCheckPaths;
import app.flow.ValidationTask;
import app.client.support2.GeneralUtils;
import app.client.support.DeviceParams;

import com.taldalio.api.CheckPermissions;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class WelcomeScreen extends NuboActivity {
	/**
	 * The field is static, so once a launch sets it to 0 it stays 0 for later instances in the
	 * same process.
	 */
	public static int splashDelay = 2000;
	public String firstName = "";
	public String lastName = "";
	public boolean shouldFinish = false;
	public boolean isPrivateFone = false;
	public NuboParams settings;

	static {
		new Handler();
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			DisplayCutout cutOut = getWindow().getDecorView()
					.getRootWindowInsets().getDisplayCutout();

			// Only a positive top inset is stored; otherwise cutOutTop keeps whatever value it
			// already had.
			if (cutOut != null && cutOut.getSafeInsetTop() > 0) {
				// Top padding needs to be set to avoid putting the content
				// behind the notch(cut out).
				Log.i("nubo.WelcomeScreen",
						"onAttachedToWindow. cutOut.getSafeInsetTop: " + cutOut.getSafeInsetTop());
				DeviceParams.getInstance(getApplicationContext()).cutOutTop = cutOut.getSafeInsetTop();
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (NuboParams.getInstance().clientFlavor.equals("privateFone")) {
			isPrivateFone = true;
		}

		// This code solves the problem of device font size over 100% with help of new API Configurations.
		// App will not be bigger than normal size even if user sets bigger font size in device. 
		
		Configuration configuration = getResources().getConfiguration();
		DisplayMetrics ds = getResources().getDisplayMetrics();
		android.util.Log.e("nubo.WelcomeScreen", String.format("Configuration fontScale: %.2f, densityDpi: %d, smallestScreenWidthDp: %d", configuration.fontScale, configuration.densityDpi, configuration.smallestScreenWidthDp));
		android.util.Log.e("nubo.WelcomeScreen", String.format("DisplayMetrics scaledDensity: %.2f, density: %.2f", ds.scaledDensity, ds.density));
		
		configuration.fontScale = 1f; // Normal size   
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
	    Display display = wm.getDefaultDisplay();  
	    // The metrics are refreshed from the default display before scaledDensity is overwritten.
	    display.getMetrics(ds);
		
		// Setting scaledDensity equal to density makes sp units match dp. For example, density
		// 2.75 gives scaledDensity 2.75 even with a user font scale of 1.3.
		ds.scaledDensity = configuration.fontScale * ds.density;
		getBaseContext().getResources().updateConfiguration(configuration, ds);
		
		int osVer = android.os.Build.VERSION.SDK_INT;
		//check for permission
		if( osVer >= android.os.Build.VERSION_CODES.M && NuboParams.permissionsNeeded){
			Intent intent = new Intent(this, CheckPermissions.class);
			intent.putExtra("name", getClass());
			startActivity( intent);
			finish();
			return;
		}
		
		this.settings = NuboParams.getInstance();
		int notificationType = getIntent().getIntExtra(
				"notificationType", -1);
		// Each extra is removed once read, so later reads of this intent no longer see it.
		getIntent().removeExtra("notificationType");
		// A value of -1 means no extra was given, so ClientApp's stored type is used. The value
		// chosen is written back to ClientApp at the end of onCreate.
		if (notificationType == -1) {
			notificationType = ClientApp.getInstance().notificationType;
		}
		String nuboPackageID = getIntent().getStringExtra(
				"nuboPackageID");
		if (nuboPackageID != null) {
			getIntent().removeExtra("nuboPackageID");
			ClientApp.getInstance().nuboPackageId = nuboPackageID;
		}
		
		String keyHash = getIntent().getStringExtra("keyHash");
		if(keyHash != null) {
			getIntent().removeExtra("keyHash");
			ClientApp.getInstance().keyHash = keyHash;
		}
		
		String action = getIntent().getAction();
		if (action != null
				&& action.equals("com.taldalio.intent.action.openapp")) {
			String packageName = getIntent().getStringExtra(
					"hideNuboAppPackageName");
			android.util.Log.e("nubo.WelcomeScreen", "Found openapp intent. hideNuboAppPackageName: " + packageName);
			NuboClientActivity.isWindowRearranging = false;
			NuboParams.getInstance().hideAppPackageName = packageName;
		}
		// The launch counts as a notification launch when a notification type of 0 or more or a
		// package id arrived.
		if (notificationType > -1
				|| nuboPackageID != null) {
			Track.getInstance().setLaunchType("notification");
		} else {
			Track.getInstance().setLaunchType("launcher");
		}

		settings.notificationCount = 0;
		settings.firstNotif = "";
		settings.secondNotif = "";
		Track.getInstance().trackSession("AppCreation", -1, "");
		setContentView(R.layout.welcome_screen);
		if(!isPrivateFone){
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.welcomeScreenRL);
			GeneralUtils.setScreenBackground(rl);
		}
		getWindow().setWindowAnimations(0);
		if (ClientApp.isXlarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		this.firstName = settings.firstName;
		this.lastName = settings.lastName;
		SharedPreferences wmbPreference = getSharedPreferences("login_details",
				MODE_PRIVATE);
		// firstRun defaults to true when absent, and commit writes false synchronously, so only
		// the very first launch sees true.
		boolean isFirstRun = wmbPreference
				.getBoolean("firstRun", true);
		if (isFirstRun) {
			// code to run the first time application run
			// we make the variable false
			SharedPreferences.Editor editor = wmbPreference.edit();
			editor.putBoolean("firstRun", false);// make false since
															// the first run is
															// done
			editor.commit();
		}
		// The splash is skipped on first run or when no first name is stored. Nothing here sets
		// splashDelay back to 2000.
		if (isFirstRun || firstName.isEmpty()) {
			splashDelay = 0;
		}
		// FLAG_SECURE blocks screenshots and screen recording of this window unless screen capture
		// is enabled.
		if (!NuboParams.getInstance().screenCaptureEnabled) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		// The root signs are tried in order, stopping at the first hit: test-keys in the build
		// tags, Superuser.apk, starting the su check command, each path in suPaths, magisk entries
		// in the mount table, and finally the native magisk check.
		if (NuboParams.getInstance().rootCheckEnabled) {
			Root root = new Root();
			boolean isRooted;
			String buildTags = Build.TAGS;
			if (buildTags != null && buildTags.contains("test-keys")) {
				isRooted = true;
			} else {
				boolean superuserApkFound = false;
				try {
					superuserApkFound = new File("/system/app/Superuser.apk").exists();
				} catch (Exception e) {
					// treated as not found
				}
				if (superuserApkFound) {
					isRooted = true;
				} else {
					boolean suCommandRan;
					try {
						// Runtime.exec either returns a started Process or throws, so any
						// successful start counts as rooted.
						suCommandRan = Runtime.getRuntime().exec(RootCheckPaths.check_su_binary.paths) != null;
					} catch (Exception e) {
						suCommandRan = false;
					}
					if (suCommandRan) {
						isRooted = true;
					} else {
						boolean suFileFound = false;
						for (String path : root.suPaths) {
							// The loop breaks at the first path that exists.
							suFileFound |= new File(path).exists();
							if (suFileFound) {
								break;
							}
						}
						if (suFileFound) {
							isRooted = true;
						} else {
							// look for magisk in the mount table, then natively
							boolean magiskFound = false;
							try {
								FileInputStream stream = new FileInputStream(new File("/proc/self/mounts"));
								BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
								int detectedCount = 0;
								while (true) {
									String line = reader.readLine();
									// Reading stops at end of file or as soon as one line has
									// matched.
									if (line == null || detectedCount != 0) {
										break;
									}
									String[] mountPaths = Root.magiskMountPaths;
									// Each mount line is compared against the first three entries
									// of Root.magiskMountPaths.
									for (int i = 0; i < 3; i++) {
										if (line.contains(mountPaths[i])) {
											detectedCount++;
											break;
										}
									}
								}
								reader.close();
								stream.close();
								String rootTag = Root.TAG;
								android.util.Log.d(rootTag, "Count of detected paths " + detectedCount);
								if (detectedCount > 0) {
									android.util.Log.d(rootTag, "Found magisk in atleast 1 mount path ");
									magiskFound = true;
								} else {
									// The native check runs only when no mount line matched.
									magiskFound = Root.isMagiskPresentNative();
									android.util.Log.d(rootTag, "Found Magisk in Native " + magiskFound);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// If reading the mount table throws an IOException, magiskFound stays
							// false and this check counts as not rooted.
							isRooted = magiskFound;
						}
					}
				}
			}
			if (isRooted) {
				Log.e("nubo.Debugger", "Device is rooted!");
			}
			
			if (isRooted) {
				Intent fatalActivity = new Intent();
				fatalActivity.setClass(getApplicationContext(),
						FatalErrorActivity.class);
				// CLEAR_TASK together with NEW_TASK removes every existing activity in the task
				// before the fatal screen starts.
				fatalActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(fatalActivity);
				finish();
				return;
			}
		}
			
		shouldFinish = false;		
		// With checkAntivirus set, onCreate returns before setting the welcome text and before
		// writing notificationType to ClientApp; onResume then finishes the screen.
		if (settings.checkAntivirus) {
			shouldFinish = true;
			return;
		} else {
			TextView wellcomeNameTV = (TextView) findViewById(R.id.wellcomeNameTV);
			if(isPrivateFone){
				wellcomeNameTV.setText(getResources().getText(R.string.private_fone_tm));
			}else{
				wellcomeNameTV.setText(firstName + "\n" + lastName);
			}
		}
		ClientApp.getInstance().notificationType = notificationType;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The gateway session id is cleared on every resume.
		settings.gatewaySessionId = "";
		android.util.Log.e("nubo.WelcomeScreen", "WelcomeScreen OnResume screen");
		Track.getInstance().trackSession("WelcomeScreenOnResume", 1, "WelcomeScreen OnResume screen");
		// This finish happens only on the antivirus path, and the ValidationTask below is posted
		// either way.
		if(settings.checkAntivirus && shouldFinish){
			finish();
		}
		// A new Handler and task are posted on every resume, delayed by splashDelay milliseconds:
		// 2000 by default, or 0 after a first run or with no first name.
		new Handler().postDelayed(new ValidationTask(this), splashDelay);
	}

	@Override
	public final void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		android.util.Log.e("nubo.WelcomeScreen", "onNewIntent..");
		// onCreate does not run again for a new intent, so the extras it parses are not read here;
		// setIntent only makes later getIntent calls return the new one.
		setIntent(newIntent);
	}

	@Override
	public final void onPause() {
		super.onPause();
		Track.getInstance().trackSession("WelcomeScreenOnPause", 1, "WelcomeScreen OnPause screen");		
	}
}
