/*
 * Sets up process-wide state for the client library and is the entry point the host app calls
 * into. The constructor records package version data, installs an uncaught-exception handler,
 * flags whether runtime permissions are still needed, starts logging, reads screen size and
 * wallpaper preferences, and initializes the connection state. The single object lives in the
 * static field instance, and init must run first because getAppContext and getInstance depend on
 * it. start either resumes an existing session or opens the welcome screen, and
 * handleNotificationIntent copies notification extras into instance fields. The nested Service
 * builds management-server URLs from the NuboParams login token and runs them as asynchronous
 * requests that answer through ServiceCallback, while Params wraps constants plus getters and
 * setters over the NuboParams singleton.
 */
package com.taldalio.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import app.client.support.SocketStateNames;
import app.client.support2.GeneralUtils;
import app.client.support2.NotificationHelper;
import app.ui.WallpaperManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.login.WelcomeScreen;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class provides context and entry point to the nubo client library
 * It must be initialized before using any other class or method.
 */

public class ClientApp {
	/**
	 * Default used until the constructor overwrites it from PackageInfo; it stays "1" if the
	 * package lookup fails.
	 */
	public static String versionCode = "1";
	public static String packageName = "none";
	public static String appName = "Nubo";
	/** The version text (package versionName), sent as playerVersion. */
	public static String versionName = "";
	/** The product version sent with provisioning (upload) requests: the version text. */
	public static String productVersion = "";
	/**
	 * Numeric form of versionCode, returned by getVersionCode; stays 0 before construction or when
	 * the package lookup fails.
	 */
	private static int packageVersionCode = 0;
	public static String libVersion = "";
	public static String libBuild = "";
	/**
	 * When positive, getCachedRevision returns this instead of the platform version cached in
	 * NuboParams; 0 or a negative value disables the override.
	 */
	public static int overrideRevision = 0;
	static public int defaultQuality = 70;

	/**
	 * Assigned inside the constructor itself, so constructing directly replaces any earlier
	 * instance, while init only constructs when this is still null.
	 */
	public static ClientApp instance;
	/**
	 * appMode and sdkMode are set to the fixed values 1 and 2 by the constructor and nothing shown
	 * here changes them afterwards.
	 */
	public static int appMode;
	/**
	 * isTablet and isXlarge come from boolean resources, so they follow the resource qualifiers
	 * that match the device configuration at construction time.
	 */
	static public boolean isTablet;
	static public boolean isXlarge;
	public static int sdkMode;
	public static boolean debugEnabled = false;
	public static boolean loggingEnabled = false;
	
	public final Context appContext;
	/**
	 * screenWidth and screenHeight are captured once in the constructor from the default display;
	 * nothing shown here refreshes them later, e.g. after rotation.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * nuboPackageId and keyHash are filled from notification extras by handleNotificationIntent;
	 * notificationType keeps -1 until a notification intent carries a type.
	 */
	public String nuboPackageId = null;
	public String keyHash = null;
	public int notificationType = -1;			
	
	/**
	 * Raw collections taken from the params passed to start; they stay null until a fresh start
	 * supplies values of the matching type.
	 */
	public ArrayList customPreferences;
	public Map customActivities;
	public ClientApp(Context context) {
		appContext = context;
		// Must come before Log.init below, which gets its context through
		// ClientApp.getAppContext() and so reads instance.appContext; without this the logging
		// setup would throw a NullPointerException.
		instance = this;

		// Installed before the rest of setup so that an exception thrown by any later step already
		// reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImpl(this));
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// versionName holds the package versionName (the version text) and versionCode the
			// package versionCode as text; getVersionCode() gives it as a number.
			versionCode = String.valueOf(packageInfo.versionCode);
			packageName = packageInfo.packageName;
			versionName = packageInfo.versionName;
			productVersion = packageInfo.versionName;
			packageVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version fields keep their defaults, so versionCode stays "1",
			// versionName and productVersion stay "", and packageVersionCode stays 0.
			Log.e("nubo.Debugger", "ERROR: application versionName not found exception.", e);
		}
		// Runtime permission checks apply only from Android 6.0 (API 23); on older devices
		// permissions are granted at install time and permissionsNeeded is left untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// only the first two required permissions are checked here
			for (int i = 0; i < 2; i++) {
				// A permission only counts when CheckPermissions does not mark it ignored and it
				// is not yet granted; the first such permission sets the flag and the loop stops,
				// since one missing permission is enough to prompt.
				if (CheckPermissions.isNotIgnored(CheckPermissions.REQUIRED_PERMISSIONS[i], appContext) 
						&& ActivityCompat.checkSelfPermission(appContext, CheckPermissions.REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
					NuboParams.permissionsNeeded=true;// Need to ask for permission
					break;
				}
			}
		}

		// Fixed library version and build strings, logged below next to the app's own version.
		libVersion = "3.2.110";
		libBuild = "510";
		// Replaces the "Nubo" default with the app_name string resource, so the shown name comes
		// from the host app's resources.
		appName = appContext.getString(R.string.app_name);
		Log.init(ClientApp.getAppContext());
		Log.i("nubo.ClientApp", "Starting Nubo client version: " + versionName + " (" + versionCode + ")"
				+ ", Nubo lib version: " + libVersion + " (" + libBuild + ")");
		Log.i("nubo.ClientApp", "Device: " + Build.MANUFACTURER + ", " + Build.MODEL);
		Log.i("nubo.ClientApp", "Android version: " + Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			// Read after logging is ready so the line that follows can record which layout class
			// was selected.
			isTablet = context.getResources().getBoolean(R.bool.isTablet);
			isXlarge = context.getResources().getBoolean(R.bool.isXlarge);

			Log.i("nubo.ClientApp", "isTablet: " + isTablet + ", isXlarge: " + isXlarge);
			appMode = 1;
			sdkMode = 2;
			// Restores wallpaper settings from the private "wallpaper" preferences file into
			// WallpaperManager's static fields; when nothing was saved, type defaults to 1,
			// resource to 0 and the name to an empty string.
			SharedPreferences preferences = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
			WallpaperManager.wallpaperType = preferences.getInt("type", 1);
			WallpaperManager.wallpaperResource = preferences.getInt("resource", 0);
			WallpaperManager.wallpaperResourceName = preferences.getString("resource_name", ""); 
			@SuppressWarnings("deprecation")
			int height = display.getHeight();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			screenHeight = height;
			screenWidth = width;

			// Runs last, after the context, logging and screen fields are all set.
			ConnectionState.init();

	}

	/**
	 * Unlike getInstance, this does not check for null, so calling it before init throws a
	 * NullPointerException.
	 */
	public static Context getAppContext() {
		return instance.appContext;
	}

	/**
	 * Example: overrideRevision 5 returns 5; overrideRevision 0 returns NuboParams'
	 * cachePlatformVersion.
	 */
	public static int getCachedRevision() {
		if (overrideRevision > 0) {
			return overrideRevision;
		}
		return NuboParams.getInstance().cachePlatformVersion;
	}

	/**
	 * The package versionCode of the app (0 before the library is initialized).
	 */
	public static int getVersionCode() {
		return packageVersionCode;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Fails fast with a RuntimeException instead of returning null, so callers need no null check
	 * once init has run.
	 */
	public static ClientApp getInstance() {
		if (instance == null) {
			throw new RuntimeException("Nubo client library load initialized using ClientApp.init(context)");
		}
		return instance;
	}

	/**
	 * Later calls are ignored, even with a different context, so the first context passed stays in
	 * appContext for the life of the process.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new ClientApp(context);
		}
	}

	public static void startActivity(final Activity activity, final Class<?> cls) {
		GeneralUtils.openScreen(activity, cls);
	}

	public static void startActivity(final Activity activity, final Class<?> cls, Bundle bundle) {

		GeneralUtils.launchActivity(activity, cls, bundle, true);

	}

	public static void setBackground(final View view) {
		GeneralUtils.setScreenBackground(view);
	}

	/**
	 * Sets lifecycle listener
	 */
	public void setLifecycleListener(final NuboLifecycleListener listener) {
		// Stored in a static field of NuboActivity, so a single listener is shared by all its
		// activities and each call replaces the previous one.
		NuboActivity.nuboLifecycleListener = listener;

	}

	/**
	 * Starts Nubo.
	 * 
	 * @param params
	 *            Optional configuration params
	 */
	public void start(Map<String, ?> params) {
		android.util.Log.e("nubo.ClientApp", "Starting Nubo..");
		// The helper is created lazily with the application context, and every call to start
		// cancels all of its notifications before choosing a screen.
		if (NotificationHelper.instance == null) {
			NotificationHelper.instance = new NotificationHelper(appContext);
		}
		NotificationHelper.instance.cancelAllNotifications();
		final NuboParams nuboParams = NuboParams.getInstance();
		// Both the login token and the gateway session id must be non-empty to resume. For
		// example, a token with an empty session id still leads to the welcome screen.
		if (!TextUtils.isEmpty(nuboParams.loginToken) && !TextUtils.isEmpty(nuboParams.gatewaySessionId)) {
			Log.e("nubo.ClientApp", "Session already started before - go directly to NuboClientActivity..");
			Intent nuboStartActivity = new Intent(appContext, NuboClientActivity.class);
			// Needed because the activity is started from the application context, not from an
			// Activity.
			nuboStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(nuboStartActivity);
		} else {
			// Custom activities and preferences are read only on a fresh start; when resuming an
			// existing session the params are ignored. A value of the wrong type leaves the
			// matching field unchanged.
			if(params != null){
				Object activities = params.get("customActivities");
				if(activities!=null && activities instanceof Map) {
					customActivities = (Map) activities;
				}
				Object preferences = params.get("customPreferences");
				if(preferences!=null && preferences instanceof ArrayList) {
					customPreferences = (ArrayList) preferences;
				}
			}else
				params = new HashMap();
			// The welcome screen is launched from the application context for every start that
			// does not resume a session.
			GeneralUtils.launchActivity(appContext, WelcomeScreen.class, null, true);
		}
	}

	/**
	 * Passes the intent on to UploadFiles.
	 * 
	 * @param intent
	 *            the intent to upload
	 */
	public void uploadIntent(Intent intent) {
		// Copies the incoming intent so its action, data and extras reach UploadFiles while the
		// caller's intent stays unchanged; setClass turns the copy into an explicit intent.
		Intent newIntent = new Intent(intent);
		newIntent.setClass(appContext, UploadFiles.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(newIntent);
	}
	
	public void handleNotificationIntent(Intent intent) {
		// Any other action returns at once and leaves notificationType, nuboPackageId and keyHash
		// as they were.
		if (!"ACTION_NUBO_NOTIFICATION".equals(intent.getAction())) {
			return;
		}
		int type = intent.getIntExtra("notificationType", -1);
		Log.i("nubo.ClientApp", "handleNotificationIntent. notificationType: " + type);
		// getIntExtra returns -1 when the extra is missing, and that case keeps the previous
		// notificationType.
		if (type > -1) {
			notificationType = type;
		}
		// A missing id (-1) cancels nothing, 0 cancels every notification of the app, and any
		// other value cancels only that one notification.
		int id = intent.getIntExtra("NUBO_NOTIFICATION_ID", -1);
		if (id != -1) {
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (id != 0) {
				notificationManager.cancel(id);
			} else {
				notificationManager.cancelAll();
			}
		}
		// This local shadows the field of the same name; the value is written to the singleton
		// through getInstance.
		String nuboPackageId = intent.getStringExtra("nuboPackageID");
		if (nuboPackageId != null) {
			ClientApp.getInstance().nuboPackageId = nuboPackageId;
			Log.i("nubo.ClientApp", "handleNotificationIntent. nuboPackageID: " + nuboPackageId);
		}
		String keyHash = intent.getStringExtra("keyHash");
		// A keyHash of "0" is treated the same as a missing one, so the stored value is not
		// overwritten.
		if (keyHash != null && !"0".equals(keyHash)) {
			ClientApp.getInstance().keyHash = keyHash;
			Log.d("nubo.ClientApp", "handleNotificationIntent. keyHash: " + keyHash);
		}
	}
	
	/**
	 * Interface to interact with Nubo API in an asynchronous manner
	 */
	public static class Service {
		
		/**
		 * Checks user passcode
		 */
		public static void checkPasscode(final ServiceCallback callback, String password) {
			// Each Service method reads the login token at call time, so it uses whatever token
			// NuboParams holds at that moment.
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = ApiUrls.checkPasscodeUrl(loginToken, password);
			service(url, null, callback);
		}

		/**
		 * Set user password
		 */
		public static void setPasscode(final ServiceCallback callback, String password, String passwordConfirm) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = ApiUrls.setPasscodeUrl(loginToken, password, passwordConfirm, null);
			service(url, null, callback);
		}
		
		/**
		 * Set user password
		 */
		public static void setPasscode(final ServiceCallback callback, String password, String passwordConfirm, String salt) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = ApiUrls.setPasscodeUrl(loginToken, password, passwordConfirm, salt);
			service(url, null, callback);
		}
		
		/**
		 * Resets password
		 */
		public static void resetPasscodeWipe(final ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// This URL is built here rather than by ApiUrls. When withService is set, it is
			// passed through ApiUrls.withSessionId.
			String url = NuboParams.getInstance().getMgmtUrl() + "/resetPasscode?action=3&loginToken="+loginToken;
			if(NuboParams.withService)
				url = ApiUrls.withSessionId(url);
			service(url, null, callback);
		}
		
		/**
		 * Logs out the user
		 */
		public static void logoutUser(final ServiceCallback callback) {
			// The open session socket is closed before the logout request is sent; the session id
			// and socket state are logged first for tracing.
			NuboClientActivity currentActivity = NuboClientActivity.instance;
			if (currentActivity != null) {
				Log.i("nubo.NuboClientActivity", "closeConnection. mSessionId: " + currentActivity.sessionId 
						+ ", socketState: " + SocketStateNames.describe(currentActivity.socketState));
				currentActivity.closeSocket();
			}
			String url = ApiUrls.logoutUserUrl(NuboParams.getInstance().loginToken, false);
			service(url, null, callback);
		}
		
		/**
		 * Requests the OTP code to be sent again
		 */
		public static void resendOtpCode(final ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// The login token is appended as is, with no URL encoding, and the URL is built
			// directly from the management URL rather than through ApiUrls.
			String url = NuboParams.getInstance().getMgmtUrl() + "/resendOtpCode?loginToken="+loginToken;
			service(url, null, callback);
		}
		
		/**
		 * Checks if OTP is matching
		 */
		public static void checkOtpAuth(final ServiceCallback callback, String otpCode) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// The OTP code is appended to the query exactly as the caller gives it.
			String url = NuboParams.getInstance().getMgmtUrl() + "/checkOtpAuth?loginToken="+loginToken + "&OTPCode="+otpCode;
			service(url, null, callback);
		}
		
		/**
		 * Resets biometric device binding
		 */
		public static void reregisterFidoAuth(final ServiceCallback callback, String fidoAction) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = ApiUrls.reregisterFidoAuthUrl(loginToken, fidoAction, null);
			service(url, null, callback);
		}
		
		/**
		 * Resets biometric device binding
		 */
		public static void reregisterFidoAuth(final ServiceCallback callback, String fidoAction, String resetend, JSONObject fidoRegisterResponse) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = ApiUrls.reregisterFidoAuthUrl(loginToken, fidoAction, resetend);
			// The FIDO registration response is sent as the JSON body of the request, while the
			// other arguments go into the URL.
			service(url, fidoRegisterResponse, callback);
		}
		
		/**
		 * Checks if biometric authentication is matching
		 */
		public static void checkFidoAuth(final ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = NuboParams.getInstance().getMgmtUrl() + "/checkFidoAuth?loginToken="+loginToken;
			service(url, null, callback);
		}

		/**
		 * Checks if biometric authentication is matching
		 */
		public static void checkFidoAuth(final ServiceCallback callback, String sdkResponse, String deviceHash, JSONObject sdkState) {
			// Both query parameters are optional and URL-encoded as UTF-8; for example, an
			// sdkResponse of "a b" becomes "requestType=a+b". If encoding fails, the parameter is
			// still appended with an empty value.
			final String loginToken = NuboParams.getInstance().loginToken;
			String url = NuboParams.getInstance().getMgmtUrl() + "/checkFidoAuth?loginToken="+loginToken;
			if(sdkResponse!=null) {
				String encoded;
				try {
					encoded = URLEncoder.encode(sdkResponse, "UTF-8");
				} catch (Exception e) {
					Log.e("nubo.Debugger","validateHTTP_URI: ",e);
					encoded = "";
				}
				url = url + "&requestType="+ encoded;
			}
			// Same pattern as requestType: a null deviceHash omits the DEVICEHASH parameter, while
			// an encoding failure sends it with an empty value.
			if(deviceHash!=null) {
				String encoded = "";
				try {
					encoded = URLEncoder.encode(deviceHash,"UTF-8");
				} catch (Exception e) {
					Log.e("nubo.Debugger","validateHTTP_URI: ",e);
				}
				url = url + "&DEVICEHASH="+encoded;
			}
			
			// sdkState becomes the request body and may be null, in which case the request is sent
			// without a JSON payload.
			service(url, sdkState, callback);
		}


		/**
		 * Checks if biometric authentication is matching
		 */
		public static void checkBiometric(String token, final ServiceCallback callback) {
			final String loginToken = NuboParams.getInstance().loginToken;
			// The caller's biometric token is concatenated into the query exactly as given.
			String url = NuboParams.getInstance().getMgmtUrl() + "/checkBiometric?loginToken="+loginToken + "&token="+token;
			service(url, null, callback);
		}

		/**
		 * Sends activation request for an existing user
		 */
		public static void sendActivationForExistingUserEmail(final ServiceCallback callback) {
			// The signature is an HMAC over the virtual email and the stored device id, so the
			// server can check the pair; the app's version text and the device name are sent along
			// with it.
			NuboParams params = NuboParams.getInstance();
			String virtualEmail = params.getVirtualEmail();
			String deviceId = params.getStoredDeviceId();
			String hash = GeneralUtils.computeHmacSignature(virtualEmail, deviceId);
			String url = ApiUrls.activateUrl(virtualEmail, params.regId, deviceId, params.subscriberId, hash, "Y", ClientApp.versionName, GeneralUtils.getDeviceName(), params.hideAppPackageName, null);
			service(url, null, callback);
		}
		
		/**
		 * Calls the management client API
		 */
		public static void clientAPICall(String apiPath, JSONObject parameters, ServiceCallback callback) {
			// This request uses PlainServiceRequest (client auth header, no revalidation), not
			// SecureServiceRequest used by service().
			String url = NuboParams.getInstance().getMgmtUrl()+"/client/"+apiPath;
			PlainServiceRequest addRequest = new PlainServiceRequest(url, parameters, callback);
			addRequest.start();
		}
		
		private static void service(String method, JSONObject json, ServiceCallback callback) {
			// Despite its name, method holds the full request URL. Each call creates and starts a
			// separate SecureServiceRequest, so several calls can run at the same time.
			SecureServiceRequest request = new SecureServiceRequest(method, json, callback);
			request.start();
		}
	}
	
	/**
	 * Callback for API service calls. 
	 */
	public static interface ServiceCallback {
		/**
		 * Successfull callback from server
		 * @param data json data response from server
		 */
		void callback(JSONObject data);
	}

	

	/**
	 * Client params.
	 */
	public static class Params {
		public static final int SECOND_AUTH_METOD_BIOMETRIC = 1;
		public static final int SECOND_AUTH_METOD_OTP = 2;
		public static final int SECOND_AUTH_METOD_BIOMETRIC_OR_OTP = 3;
		
		public static final String SECOND_FACTOR_AUTH_OTP = "otp";
		public static final String SECOND_FACTOR_AUTH_FIDO = "fido";
		public static final String SECOND_FACTOR_AUTH_NONE = "none";
		public static final String SECOND_FACTOR_AUTH_SSENSTONE_FIDO = "ssenstone_fido";
		public static final String SECOND_FACTOR_AUTH_SSENSTONE_OTP = "ssenstone_otp";
		
		public static final int PASSWORD_TYPE = 1;
		public static final int PASSCODE_TYPE = 0;
		
		public static final int OTP_TYPE_TOTP = 0;
		public static final int OTP_TYPE_SMS = 1;
		
		// client auth type
		public static final int CLIENT_AUTH_TYPE_NONE = 0;
		public static final int CLIENT_AUTH_TYPE_PASSWORD = 1;
		public static final int CLIENT_AUTH_TYPE_BIOMETRICOTP = 2;
		public static final int CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP = 3;
		public static final int CLIENT_AUTH_TYPE_PASSWORD_OR_BIOMETRICOTP = 4;
		
		public static final int AUTH_PREFERENCE_UNKNOWN = 0;
		public static final int AUTH_PREFERENCE_BIOMETRIC = 1;
		public static final int AUTH_PREFERENCE_OTP = 2;
		public static final int AUTH_PREFERENCE_PASSWORD = 3;
		
		public static final int FIDO_USER_PREFERENCES_UNKNOWN = 0;
		public static final int FIDO_USER_PREFERENCES_FIDO = 1;
		public static final int FIDO_USER_PREFERENCES_OTP = 2;
		
		/**
		 * Reads the byte preference under the key "biometric_token", the same key that
		 * setBiometricEncodedToken writes.
		 */
		public static byte[] getBiometricEncodedToken() {
			return NuboParams.getInstance().getEncryptedBytesPref("biometric_token");
		}
		public static String getDefaultDomain() {
			return NuboParams.getInstance().defaultDomain;
		}
		public static String getFidoURL() {
			return NuboParams.getInstance().fidoUrl;
		}
		public static String getFidoSiteId() {
			return NuboParams.getInstance().fidoSiteId;
		}
		public static String getFidoSvcId() {
			return NuboParams.getInstance().fidoSvcId;
		}
		public static JSONObject getCustomValidateParams() {
			return NuboParams.getInstance().customValidateParams;
		}
		/**
		 * Replaces the object held by NuboParams in memory; nothing is written to storage here.
		 */
		public static void setCustomValidateParams(JSONObject value) {
			NuboParams.getInstance().customValidateParams = value;
		}
		/**
		 * @return login token, sent as the loginToken parameter of server calls.
		 */
		public static String getLoginToken() {
			return NuboParams.getInstance().loginToken;
		}
		public static String getSessionId() {
			return NuboParams.getInstance().gatewaySessionId;
		}
		public static String getAuthType() {
			return NuboParams.getInstance().authType;
		}
		public static String getMgmtURL() {
			return NuboParams.getInstance().getMgmtUrl();
		}
		public static String getEmail() {
			return NuboParams.getInstance().getVirtualEmail();
		}
		/**
		 * Writes the email field, while getEmail reads getVirtualEmail(), so the value read back
		 * may differ from the one just set.
		 */
		public static void setEmail(String value) {
			NuboParams.getInstance().email = value;
		}
		public static String getDeviceId() {
			return NuboParams.getInstance().getStoredDeviceId();
		}
		public static int getDisableStatus() {
			return NuboParams.getInstance().disableStatus;
		}
		public static void setDisableStatus(int value) {
			NuboParams.getInstance().disableStatus = value;
		}
		public static String getActivationKey() {
			return NuboParams.getInstance().activationKey;
		}
		/**
		 * Unlike most setters here, this goes through a NuboParams method rather than assigning a
		 * field directly.
		 */
		public static void setActivationKey(String value) {
			NuboParams.getInstance().setActivationKey(value);
		}
		public static void setDisconnect(boolean value) {
			NuboParams.getInstance().disconnect = value;
		}

		/**
		 * Most setters in Params change only memory; this call stores the login details, and
		 * setFidoUserPreference is the only setter that saves by itself.
		 */
		public static void save() {
			NuboParams.getInstance().saveLoginDetails();
		}
		
		/**
		 * Service methods read the management URL when each request is built, so a new URL applies
		 * to every later call.
		 */
		public static void setMgmtURL(String mgmtURL) {
			NuboParams.getInstance().setMgmtUrl(mgmtURL);
		}		
		
		public static boolean isSMSActivation() {
			return NuboParams.getInstance().smsActivation;
		}
		public static void setAdminEmail(String value)  {
			NuboParams.getInstance().adminEmail = value;
		}
		public static String getAdminEmail()  {
			return NuboParams.getInstance().adminEmail;
		}
		public static void setAdminName(String value)  {
			NuboParams.getInstance().adminName = value;
		}
		public static String getAdminName()  {
			return NuboParams.getInstance().adminName;
		}
		public static void setOrgName(String value)  {
			NuboParams.getInstance().orgName = value;
		}
		public static String getOrgName()  {
			return NuboParams.getInstance().orgName;
		}
		public static boolean isCanSelectBiometricToken() {
			return NuboParams.getInstance().canSelectBiometricToken;
		}
		public static void setCanSelectBiometricToken(boolean value)  {
			NuboParams.getInstance().canSelectBiometricToken = value;
		}
		public static void setBiometricValidated(boolean value)  {
			NuboParams.getInstance().biometricValidated = value;
		}
		public static boolean isBiometricValidated()  {
			return NuboParams.getInstance().biometricValidated;
		}
		public static void setPasswordValidated(boolean value)  {
			NuboParams.getInstance().passwordValidated = value;
		}
		public static boolean isPasswordValidated()  {
			return NuboParams.getInstance().passwordValidated;
		}
		public static boolean isCancelBiometric() {
			return NuboParams.getInstance().cancelBiometric;
		}
		public static void setCancelBiometric(boolean value)  {
			NuboParams.getInstance().cancelBiometric = value;
		}
		public static boolean isCancelPassword() {
			return NuboParams.getInstance().cancelPassword;
		}
		public static void setCancelPassword(boolean value)  {
			NuboParams.getInstance().cancelPassword = value;
		}
		public static boolean isCancelOTP() {
			return NuboParams.getInstance().cancelOtp;
		}
		public static boolean isResetPasscodePending() {
			return NuboParams.getInstance().resetPasscodePending;
		}
		public static void setCancelOTP(boolean value)  {
			NuboParams.getInstance().cancelOtp = value;
		}
		public static void setBiometricEncodedToken(byte[] item){
			NuboParams.getInstance().putBytesPref("biometric_token", item);
		}
		public static boolean isResetBiometricFlag() {
			return NuboParams.getInstance().resetBiometricFlag;
		}
		public static void setResetBiometricFlag(boolean value)  {
			NuboParams.getInstance().resetBiometricFlag = value;
		}
		public static void setResetPasscodePending(boolean value)  {
			NuboParams.getInstance().resetPasscodePending = value;
		}
		public static int getFidoUserPreference()  {
			return NuboParams.getInstance().fidoUserPreference;
		}
		/**
		 * Saves the login details right away, so the preference is stored without a separate call
		 * to save.
		 */
		public static void setFidoUserPreference(int value) {
			NuboParams.getInstance().fidoUserPreference = value;
			NuboParams.getInstance().saveLoginDetails();
		}
		public static String getSecondFactorAuthType() {
			return NuboParams.getInstance().secondFactorAuthType;
		}
		public static int getOtpTimeout() {
			return NuboParams.getInstance().otpTimeout;
		}
		public static int getOtpMaxTries() {
			return NuboParams.getInstance().otpMaxTries;
		}
		public static boolean isVirtualKeyboardEnabled() {
			return NuboParams.getInstance().virtualKeyboard;
		}
		public static String getVirtualKeyboardTransKey(){
			return NuboParams.getInstance().virtualKeyboardTransKey;
		}
		public static boolean isPasscodeActivationRequired() {
			return NuboParams.getInstance().passcodeActivationRequired;
		}
		public static int getPasscodeType() {
			return NuboParams.getInstance().passcodeType;
		}
		public static int getPasscodeMinChars() {
			return NuboParams.getInstance().passcodeMinChars;
		}
	}
}
