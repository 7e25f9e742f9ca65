/*
 * Holds the client's process-wide settings and login state in one instance, which getInstance
 * builds on its first call. The constructor loads feature flags from resources, sets up the shared
 * encryption keys once, and re-encrypts older encoded preference values with the current key. It
 * then restores the management URL, the activation key and the user details from the
 * "login_details" preferences, and registers for push notifications through FCM or NCM. Later
 * getters and setters read and write those same preferences, passing string values through
 * ConfigResolver encrypt and decrypt, and saveLoginDetails writes the user fields back in one
 * commit. Key setup must come before any stored value is decrypted, so it runs first in the
 * constructor.
 */
package com.taldalio.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taldalio.login.NCMIntentService;
import com.taldalio.login.R;
import com.taldalio.ncm.NCMBroadcastReceiver;
import com.taldalio.util.Log;
import nubo.ncm.NcmConfig;

import app.client.support2.GeneralUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class NuboParams {
   /**
    * Static, so one value is shared by all instances. The constructor tests it before loading
    * R.bool.withService, so the device id and legacy key seed depend on whatever value it held at
    * that moment.
    */
   public static boolean withService;

   private static final String KEY_DISCONNECT = "disconnect";
   private static final String KEY_ACTIVATION_KEY = "activationKey";
   private static final String PREF_GW_IP = "PREF_GW_IP";
   private static final String PREF_GW_PORT = "PREF_GW_PORT";
   private static final String PREF_GW_SSL = "PREF_GW_SSL";
   private static final String PREF_MGMT_IP = "PREF_MGMT_IP";

   private static final String PREFS_LOGIN_DETAILS = "login_details";

   /**
    * Set by getInstance on its first call and reused afterwards.
    */
   public static NuboParams instance;
   public Context context = null;
   /**
    * Both this and sharedPreferences point to the same private "login_details" file. Values
    * written here through putSecurePref carry an "enc:" prefix, while the management URL, gateway
    * and activation-key entries are stored as bare encrypted strings.
    */
   public final SharedPreferences prefs;
   /** Store of the menu button positions; the same "login_details" preferences as prefs. */
   public final SharedPreferences sharedPreferences;

   /**
    * True only when READ_PHONE_STATE is granted and the device runs below Android Q. It gates the
    * telephony subscriber and device id lookups.
    */
   public boolean hasPhoneStatePermission;

   public String deviceId = "";
   public String subscriberId = "";
   public String firstName = "";
   public String lastName = "";
   public String jobTitle = "";
   public String email = "";
   public String orgName = "";
   public String activationKey = "";
   public String mgmtPlatformId = "";
   public String firstNotif = "";
   public String secondNotif = "";
   public int notificationCount = 0;
   /**
    * Holds either "base64" followed by the push token without padding, or "NA" when no token was
    * available during construction.
    */
   public String regId = "";
   public String ipAddress = "";
   public boolean disconnect = false;
   /**
    * When true, getMgmtUrl returns the cached URL without reading preferences, and setMgmtUrl
    * changes the URL only in memory.
    */
   public boolean mgmtLocked = false;
   /** The default management URL (resource def_mgmt_url). */
   public static String defMgmtUrl = "";
   /**
    * Service (MDM) mode flags, read from R.bool.withService together with withService: in this
    * mode requests carry the provisioning session id.
    */
   public static boolean defaultMgmtUrl;
   public static boolean provisioningMode;
   public static boolean useSessionId;
   public String mgmtUrl = "";
   public String gatewayIp = "";
   /**
    * The constructor does not restore this from preferences; setGatewayPort stores a port but
    * leaves this field unchanged.
    */
   public int gatewayPort = 7890;
   public String gatewaySessionId = "";
   public String trackHistory = "";
   /** Package the gateway named as preferred; empty until known. */
   public String preferrerPackage = "";
   /**
    * Restored from preferences at construction; markGatewayConnected sets it to false and saves
    * it.
    */
   public boolean firstGatewayConnection = true;

   public String secondFactorAuthType = "none";

   public String fidoUrl = "";
   public String fidoSiteId = "";
   public String fidoSvcId = "";
   public String phoneNumber = "";

   /**
    * The TLS context cached in the security provider. It stays null if creating it failed.
    */
   public TlsContextFactory tlsContext = null;

   public int fidoTimeout = 0;
   public int authTimeout = 0;
   public int retryCount = 0;
   public int lastError = 0;

   public String trackDataUrl = "";
   public boolean sendTrackData = false;

   public final HashMap clientProperties = new HashMap();
   public boolean uploadWallpaper = true;
   public int passcodeType = 0;
   public int passcodeMinChars = 6;
   public boolean sendCameraDetails = true;
   public int fidoUserPreference = 0;
   public int authUserPreference = 0;
   public int cachePlatformVersion = 0;
   /**
    * Rebuilt from the saved width and height, which are (0, 0) when nothing was saved.
    * saveLoginDetails reads both coordinates, so it must be non-null by then.
    */
   public Point screenSize = null;

   public boolean wifiDisable = false;
   public boolean checkAntivirus = false;
   public boolean virtualKeyboard = false;
   public String virtualKeyboardTransKey = "";
   public int otpTimeout = 90;
   public int otpMaxTries = 5;
   public String defaultDomain = "";
   public boolean showDefaultDomain = true;

   public boolean fullScreenSplash = false;

   public boolean audioSupport = false;
   public boolean locationSupport = false;

   public boolean hideMenu = false;
   /** Saved menu button positions; -1 = none saved. */
   public int portraitFabX = -1;
   public int portraitFabY = -1;
   public int landscapeFabX = -1;
   public int landscapeFabY = -1;

   public String audioConnectionType = "TLS";
   public boolean sslPinning = false;
   public boolean smsActivation = false;
   public boolean maskedId = false;
   public boolean screenCaptureEnabled = false;
   public String resetPasswordUrl = "";
   public String clientFlavor = "";
   public boolean clientAuthEnabled = false;

   public String hideAppDomain  = "";
   public String hideAppPackageName  = "";
   public boolean hideNuboApp  = false;

   public String pendingToken = null;

   /**
    * Initial value of legacyKeySeed; the seed keeps it when withService is true during
    * construction.
    */
   public final String emptyValue = "";
   /** Seed used by the encryption fallback key. */
   public String legacyKeySeed = emptyValue;
   public boolean rootCheckEnabled = true;

   public String loginToken = "";
   public boolean passcodeActivationRequired = false;
   public String authType = "";
   public String adminName = "";
   public String adminEmail = "";
   public int disableStatus = 0;
   public boolean reconnecting = false;
   public long lastConnectTime = 0;
   public String lastPairingCode = "";
   public boolean resetPasscodePending = false;
   public int clientAuthType = 1;
   public int secondAuthMethod = 1;
   public boolean canSelectBiometricToken = false;
   public boolean canSetOtpToken = false;
   public int otpType = 0;
   public String formattedWatermark = "";
   public boolean resetBiometricFlag = false;
   public boolean resetOtpFlag = false;
   public boolean biometricValidated = false;
   public boolean passwordValidated = false;
   public boolean cancelBiometric = false;
   public boolean cancelPassword = false;
   public boolean cancelOtp = false;
   public boolean passwordLocked = false;
   public boolean serverSideOpenGl = false;
   public boolean sessionTimeoutEnabled = false;
   public int sessionTimeoutMin = 60;
   public int sessionTimeoutMax = 60*60;
   /**
    * Seconds, in the same units as sessionTimeoutMin and sessionTimeoutMax. The code default is
    * replaced by the resource default, and then by a saved "sessionTimeout" when one exists.
    */
   public int sessionTimeout = 10*60;
   public JSONObject customValidateParams = null;
   /** Client configuration mode; 2 leaves out the extended (biometric) configuration. */
   public int confMode = 0;
   /** Asks getClientConf for the extra configuration part (the virtual keyboard key). */
   public boolean extraConfEnabled = false;

   /**
    * Raw list of PendingRequest objects; drainPendingRequests empties it while holding its
    * monitor.
    */
   public final ArrayList pendingRequests = new ArrayList();
   /**
    * Loaded from R.bool.allowSyncContacts; hasContactsPermission checks it before checking
    * READ_CONTACTS.
    */
   public static boolean syncContacts = false;


   public NuboParams() {
      Log.i("nubo.NuboParams", "Init NuboParams...");
      // The application context is needed first, because every resource, preference and
      // system-service read below goes through it.
      this.context = ClientApp.getAppContext();
      try {
         // A failure here is only logged; FirebaseMessaging.getToken later is wrapped in its own
         // catch.
         FirebaseApp.initializeApp(this.context);
      } catch (Exception e) {
         Log.e("nubo.NuboParams", "Failed to initiate FirebaseApp", e);
      }
      this.hasPhoneStatePermission = false;
      if (ActivityCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
              && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         this.hasPhoneStatePermission = true;
      }

      // Read into a static field, so every instance shares the last value loaded.
      defMgmtUrl = this.context.getResources().getString(R.string.def_mgmt_url);
      if (!withService) {
         this.deviceId = getDeviceId();
         // The legacy key seed is the device id followed by the bootloader string, for example
         // "abc" plus "xyz" giving "abcxyz". Without this branch the seed stays empty.
         this.legacyKeySeed = this.deviceId.concat(Build.BOOTLOADER);
      }

      // Initialize encryption once: use a key from the Android key store, otherwise fall back to the seed-derived key
      ConfigResolver encryption = ConfigResolver.getInstance();
      String seed = this.legacyKeySeed;
      // The flag is set before any key work, so a later construction skips this block even if key
      // creation fell back or failed partway.
      if (!encryption.initialized) {
         encryption.initialized = true;
         GeneralUtils.getSecurityProvider();
         encryption.secureRandom = new SecureRandom();
         Log.e("nubo.Encryption", "NuboSecureRandom: " + encryption.secureRandom.getAlgorithm());
         try {
            encryption.keyStore = KeyStore.getInstance("AndroidKeyStore");
            encryption.keyStore.load(null);
            // refreshKeys is expected to load an existing key into aesKey. A null result triggers
            // one generate-and-reload attempt before falling back to the seed-derived key.
            encryption.refreshKeys();
            if (encryption.aesKey == null) {
               encryption.generateKey();
               encryption.refreshKeys();
               if (encryption.aesKey == null) {
                  Log.e("nubo.Encryption",
                          "Warning - unable to generate a secret key - using an old and less secure method");
                  encryption.initLegacyKey(seed);
               }
            }
         } catch (Exception e) {
            Log.e("nubo.Encryption", "Generate new key error", e);
            // Any exception from the key store path, including loading it, ends in the
            // seed-derived key, so encryption always has some key after this block.
            encryption.initLegacyKey(seed);
         }
      }
      Log.i("nubo.NuboParams", "After init Encryption.");

      // From here on the static mode flags follow the resource, and the three service-mode flags
      // below copy it.
      withService = this.context.getResources().getBoolean(R.bool.withService);
      defaultMgmtUrl = withService;
      provisioningMode = withService;
      useSessionId = withService;
      hideNuboApp = this.context.getResources().getBoolean(R.bool.hideNuboApp);

      wifiDisable = this.context.getResources().getBoolean(R.bool.wifidisable);
      checkAntivirus = this.context.getResources().getBoolean(R.bool.checkantivirus);
      virtualKeyboard = this.context.getResources().getBoolean(R.bool.virtualkeyboardenable);
      extraConfEnabled = virtualKeyboard;
      defaultDomain = this.context.getResources().getString(R.string.defaultDomain);
      showDefaultDomain = this.context.getResources().getBoolean(R.bool.showDefaultDomain);
      fullScreenSplash = this.context.getResources().getBoolean(R.bool.fullScreenSplash);
      audioSupport = this.context.getResources().getBoolean(R.bool.audioSupport);
      locationSupport = this.context.getResources().getBoolean(R.bool.locationSupport);
      hideMenu = this.context.getResources().getBoolean(R.bool.hideMenu);
      audioConnectionType = this.context.getResources().getString(R.string.audioConnectionType);
      sslPinning = this.context.getResources().getBoolean(R.bool.sslPinning);
      smsActivation = this.context.getResources().getBoolean(R.bool.smsActivation);
      maskedId = this.context.getResources().getBoolean(R.bool.maskedID);
      screenCaptureEnabled = this.context.getResources().getBoolean(R.bool.enableScreenCapture);
      syncContacts = this.context.getResources().getBoolean(R.bool.allowSyncContacts);
      resetPasswordUrl = this.context.getResources().getString(R.string.resetPasswordCustomURL);
      clientFlavor = this.context.getResources().getString(R.string.nuboClientFlavor);
      // Root checking stays on unless the resource explicitly disables it.
      if (this.context.getResources().getBoolean(R.bool.disableRootCheck)){
         rootCheckEnabled = false;
      }
      clientAuthEnabled = this.context.getResources().getBoolean(R.bool.enableClientAuth);
      sessionTimeoutEnabled = this.context.getResources().getBoolean(R.bool.canSetSessionTimeout);
      sessionTimeoutMin = this.context.getResources().getInteger(R.integer.sessionTimeoutMin);
      sessionTimeoutMax = this.context.getResources().getInteger(R.integer.sessionTimeoutMax);
      sessionTimeout = this.context.getResources().getInteger(R.integer.defSessionTimeout);

      hideAppDomain = this.context.getResources().getString(R.string.hide_nubo_app_domain);
      hideAppPackageName = this.context.getResources().getString(R.string.hide_nubo_app_package_name);

      // Created only here, so the earlier encryption setup and device id code cannot use prefs.
      this.prefs = this.context.getSharedPreferences(PREFS_LOGIN_DETAILS, android.content.Context.MODE_PRIVATE);
      this.sharedPreferences = this.prefs;

      // Stays empty without phone-state permission, without a telephony service, or when the
      // lookup throws.
      String subscriberId = "";
      if (this.hasPhoneStatePermission){
         TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
         if (telephonyManager != null) {
            try {
               subscriberId = telephonyManager.getSubscriberId();
            } catch (Exception e) {
               Log.e("nubo.NuboParams", "Error getting subscriber id from telephony", e);
            }
         }
      }
      this.subscriberId = subscriberId;

      // Migration of the stored management URL. A non-empty value that decrypts to empty is taken
      // as the older encoding, decoded with legacyDecode, re-encrypted with the current key and
      // committed. A value that decodes to empty is left untouched.
      String oldMgmtIp = prefs.getString(PREF_MGMT_IP, null);
      if ((!TextUtils.isEmpty(oldMgmtIp))&&(TextUtils.isEmpty(ConfigResolver.getInstance().decrypt(oldMgmtIp)))) {
         String plainAddress = ConfigResolver.getInstance().legacyDecode(oldMgmtIp);
         if (!TextUtils.isEmpty(plainAddress)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_MGMT_IP, ConfigResolver.getInstance().encrypt(plainAddress));
            editor.commit();
         }
      }

      // The same migration for the activation key, which reuses the oldMgmtIp variable.
      oldMgmtIp = prefs.getString(KEY_ACTIVATION_KEY, "");
      if ((!TextUtils.isEmpty(oldMgmtIp))&&(TextUtils.isEmpty(ConfigResolver.getInstance().decrypt(oldMgmtIp)))) {
         String plainAddress = ConfigResolver.getInstance().legacyDecode(oldMgmtIp);
         if (!TextUtils.isEmpty(plainAddress)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_ACTIVATION_KEY, ConfigResolver.getInstance().encrypt(plainAddress));
            editor.commit();
         }
      }

      // Three cases: nothing stored means the default URL (or empty in service mode) is set and
      // saved. A value starting with "http" is plain and is rewritten encrypted through
      // setMgmtUrl. Anything else is decrypted and kept only when it yields an http URL.
      String storedMgmtIp = prefs.getString(PREF_MGMT_IP, null);
      if (TextUtils.isEmpty(storedMgmtIp)) {
         if (!withService) {
            this.mgmtUrl = defMgmtUrl;
         } else {
            this.mgmtUrl = "";
         }
         setMgmtUrl(this.mgmtUrl);
      } else if (storedMgmtIp.startsWith("http")) {
         this.mgmtUrl = storedMgmtIp;
         setMgmtUrl(storedMgmtIp);
      } else {
         // When decryption gives an http URL, prefs already holds it encrypted, so no rewrite is
         // needed.
         this.mgmtUrl = ConfigResolver.getInstance().decrypt(storedMgmtIp);
         if (!TextUtils.isEmpty(this.mgmtUrl) && this.mgmtUrl.startsWith("http")) {
            // in here mgmtUrl already set
         } else {
            if (!withService) {
               this.mgmtUrl = defMgmtUrl;
            } else {
               this.mgmtUrl = "";
            }
            setMgmtUrl(this.mgmtUrl);
         }
      }

      // In service mode the stored activation key is ignored and the field starts empty. A value
      // that decrypts to null also becomes empty.
      String storedActivationKey = "";
      if (!withService) {
         storedActivationKey = prefs.getString(KEY_ACTIVATION_KEY, "");
         if (!storedActivationKey.isEmpty()) {
            storedActivationKey = ConfigResolver.getInstance().decrypt(storedActivationKey);
            if (storedActivationKey == null) {
               storedActivationKey = "";
            }
         }
      }
      this.activationKey = storedActivationKey;

      // getSecurePref decrypts only "enc:"-prefixed values, so plain values written earlier are
      // still read as they are.
      this.email = getSecurePref("email", "", prefs);
      this.firstName = getSecurePref("firstName", "", prefs);
      this.lastName = getSecurePref("lastName", "", prefs);
      this.jobTitle = getSecurePref("jobTitle", "", prefs);
      this.orgName = getSecurePref("orgName", "", prefs);
      this.mgmtPlatformId = getSecurePref("mgmt_platform_id", "", prefs);
      this.firstNotif = getSecurePref("first_notif", "", prefs);
      this.secondNotif = getSecurePref("second_notif", "", prefs);
      this.notificationCount = prefs.getInt("notificationCount", 0);
      this.ipAddress = getSecurePref("ipAddress", "", prefs);
      this.disconnect = prefs.getBoolean(KEY_DISCONNECT, false);
      this.sendTrackData = prefs.getBoolean("sendTrackData", false);
      this.trackDataUrl = getSecurePref("trackDataUrl", "", prefs);
      this.uploadWallpaper = prefs.getBoolean("uploadClientWallpaper", true);
      this.firstGatewayConnection = prefs.getBoolean("firstGatewayConnection", true);
      this.phoneNumber = getSecurePref("phoneNumber", "", prefs);
      this.fidoUserPreference = prefs.getInt("fidoUserPreference", 0);
      this.authUserPreference = prefs.getInt("authUserPreference", 0);
      this.cachePlatformVersion = prefs.getInt("cachePlatformVersion", 0);
      this.screenSize = new Point(prefs.getInt("screenWidth", 0), prefs.getInt("screenHeight", 0));
      // sessionTimeout already holds the resource default, so it is used when nothing was saved.
      sessionTimeout = prefs.getInt("sessionTimeout", sessionTimeout);

      // The default TLS context is created once and cached in the security provider
      SecurityProvider securityProvider = GeneralUtils.getSecurityProvider();
      // The first construction creates the factory and stores it on the provider, and later
      // constructions reuse it. If creation throws, the provider keeps null and this instance gets
      // null too.
      TlsContextFactory defaultContext = securityProvider.tlsContext;
      if (defaultContext == null) {
         try {
            defaultContext = new TlsContextFactory();
            securityProvider.tlsContext = defaultContext;
         } catch (NoSuchAlgorithmException e) {
            Log.e("DefaultSecurityProvider", "Error: required TLSv1.2 version not found in device ", e);
         } catch (GeneralSecurityException | IOException e) {
            Log.e("DefaultSecurityProvider", "Error: required TLSv1.2 initialization failed ", e);
         }
      }
      this.tlsContext = defaultContext;

      try {
         // Only IllegalArgumentException is caught below, so an unknown name leaves
         // notificationService at its initial 1. A null string would leave the constructor as a
         // NullPointerException.
         String notificationServiceTypeStr = this.context.getResources()
                 .getString(R.string.notificationServiceType);
         if (notificationServiceTypeStr == null) {
            throw new NullPointerException("Name is null");
         }
         // 1 = FCM, 2 = NCM
         int serviceType = 1;
         if (!notificationServiceTypeStr.equals("FCM")) {
            if (!notificationServiceTypeStr.equals("NCM")) {
               throw new IllegalArgumentException("No enum constant com.taldalio.api.NuboParams.NotificationServiceType."
                       .concat(notificationServiceTypeStr));
            }
            serviceType = 2;
         }
         this.notificationService = serviceType;
      } catch (IllegalArgumentException e) {
      }

      // NCM registration is a broadcast naming this app's id, the intent service class and the
      // broadcast receiver class. Without the explicit component, the broadcast would not be aimed
      // at the NCM app's AppReceiver.
      if (this.notificationService == 2) {
         NcmConfig ncmConfig = NcmConfig.getInstance(this.context);
         ncmConfig.serviceClass = NCMIntentService.class.getCanonicalName();
         Log.e("NCMInstance", "registerService. serviceClass: " + ncmConfig.serviceClass);
         Intent intent = new Intent();
         intent.setAction("com.taldalio.ncm.SYNC_APP");
         intent.putExtra("appID", ncmConfig.appId);
         intent.putExtra("serviceClass", ncmConfig.serviceClass);
         intent.putExtra("broadcastClass", NCMBroadcastReceiver.class.getCanonicalName());
         intent.setComponent(new ComponentName("com.taldalio.ncm", "com.taldalio.ncm.AppReceiver"));
         ncmConfig.context.sendBroadcast(intent);
      } else {
         String token = null;

         try {
            // Two paths can set regId: the synchronous getResult below if the task has already
            // finished, or this listener once the token arrives, which also saves the details
            // again.
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            task.addOnSuccessListener(new OnSuccessListener<String>() {
               @Override
               public void onSuccess(String result) {
                  if (result != null && result.length() != 0) {
                     // Encoded the same way as the synchronous path below, so both give the same
                     // regId for the same token.
                     NuboParams.this.regId = "base64" + Base64.encodeToString(result.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                     saveLoginDetails();
                  }
               }
            });
            // Task.getResult throws if the token task has not completed yet. The exception is
            // caught, and regId falls back to "NA" until the listener above receives the token.
            token  = task.getResult();
         } catch (Exception e) {
            Log.v("nubo.NuboParams", "Google play services not initialized");
         }

         if (token != null && token.length() != 0) {
            // The output is one line with no "=". For example, the token "ab" becomes "base64YWI".
            this.regId = "base64" + Base64.encodeToString(token.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
         } else {
            // "NA" also covers the case where Firebase or Play services are not available.
            this.regId = "NA";
         }

         Log.d("nubo.NuboParams", "Notification token: " + this.regId);
         // Runs on both token outcomes, so the current user fields and regId are committed at the
         // end of every FCM-mode construction.
         saveLoginDetails();
      }
   }

   public static String getProvisioningUserId() {
      // Read from global device settings. Settings.Global.getString returns null when the key is
      // not set.
      return Settings.Global.getString(ClientApp.getAppContext().getContentResolver(), "scm_provisioning_user_id");
   }

   /**
    * The session id that service (MDM) mode sends with management calls: the provisioning user id.
    */
   public static String getSessionId() {
      return getProvisioningUserId();
   }

   /**
    * The extended (biometric) client configuration is asked for only where a fingerprint can be
    * used.
    */
   public boolean supportsExtendedConf() {
      return isFingerprintAvailable();
   }

   public boolean isPackageNameConfigured() {
      // True when the app is hidden, or when a hidden-app package name is set even if the app is
      // not hidden.
      if(this.hideNuboApp || (this.hideAppPackageName != null && this.hideAppPackageName.length() > 0)) {
         return true;
      }else{
         return false;
      }
   }

   public boolean isFingerprintAvailable() {
      boolean result = false;
      // Needs three conditions: the resource must not disable fingerprints, the API level must be
      // at least M, and sensor hardware must be detected. Whether any fingerprint is enrolled is
      // not checked.
      if (!NuboParams.this.context.getResources().getBoolean(R.bool.disableFingerprint) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         FingerprintManager fingerprintManager = (FingerprintManager) NuboParams.this.context
                 .getSystemService(FingerprintManager.class);
         if (fingerprintManager != null) {
            if (fingerprintManager.isHardwareDetected()) {
               result = true;
            }
         }
      }
      return result;
   }

   /**
    * The first call runs the whole constructor (key setup, preference migration and the token
    * request) on the calling thread.
    */
   public static NuboParams getInstance() {
      if (instance == null) {
         instance = new NuboParams();
      }
      return instance;
   }

   /**
    * Returns true when contacts sync is enabled and READ_CONTACTS permission is granted.
    */
   public static boolean hasContactsPermission() {
      boolean hasPermission = false;
      if (NuboParams.syncContacts) {
         // getInstance may build the instance here if it does not exist yet. When sync is off, the
         // permission is not checked and false is returned.
         hasPermission = ActivityCompat.checkSelfPermission(getInstance().context,
                 "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
         if (!hasPermission) {
            Log.e("nubo.NuboParams", "getSyncContacts: READ_CONTACTS permission not granted");
         } else {
            Log.i("nubo.NuboParams", "getSyncContacts: READ_CONTACTS permission granted");
         }
      }
      return hasPermission;
   }

   /**
    * Synchronized because the Firebase success listener can call it from another thread while the
    * constructor or UI code also calls it. Strings are encrypted with the "enc:" prefix, while
    * counters and flags are stored plainly.
    */
   public synchronized void saveLoginDetails() {
      SharedPreferences.Editor editor = this.prefs.edit();
      putSecurePref("firstName", this.firstName, editor);
      putSecurePref("lastName", this.lastName, editor);
      putSecurePref("jobTitle", this.jobTitle, editor);
      putSecurePref("email", this.email, editor);
      putSecurePref("regId", this.regId, editor);
      putSecurePref("mgmt_platform_id", this.mgmtPlatformId, editor);
      putSecurePref("orgName", this.orgName, editor);
      editor.putInt("notificationCount", this.notificationCount);
      putSecurePref("first_notif", this.firstNotif, editor);
      putSecurePref("second_notif", this.secondNotif, editor);
      putSecurePref("ipAddress", this.ipAddress, editor);
      editor.putBoolean(KEY_DISCONNECT, this.disconnect);
      editor.putBoolean("sendTrackData", this.sendTrackData);
      putSecurePref("trackDataUrl", this.trackDataUrl, editor);
      putSecurePref("phoneNumber", this.phoneNumber, editor);
      editor.putInt("fidoUserPreference", this.fidoUserPreference);
      editor.putInt("authUserPreference", this.authUserPreference);
      editor.putInt("cachePlatformVersion", this.cachePlatformVersion);
      editor.putInt("screenWidth", this.screenSize.x);
      editor.putInt("screenHeight", this.screenSize.y);
      editor.putInt("sessionTimeout", this.sessionTimeout);
      editor.commit();
   }

   public String getDeviceId() {
      String deviceId;
      // A fixed id from resources wins whenever it is longer than one character, so a
      // one-character value is ignored. The hidden-package suffix is not added in that case.
      String fixedDeviceId = this.context.getResources().getString(R.string.fixedDeviceID);
      if (fixedDeviceId != null && fixedDeviceId.length() > 1) {
         return fixedDeviceId;
      }
      TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
      if(telephonyManager != null && this.hasPhoneStatePermission){
         try {
            deviceId = telephonyManager.getDeviceId();
         } catch (Exception e) {
            Log.e("nubo.NuboParams", "Error getting device id from telephony",e);
            deviceId = null;
         }
         if (deviceId == null) {
            // ANDROID_ID is the fallback when telephony yields no id or throws.
            deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
         }
         // Only replaced while no device id has been set yet. The random part is Math.random()
         // times 1000000 plus 100000, so it lies between 100000 and 1099999; for example 0.5 gives
         // "NuboTester600000". The same value also becomes the activation key.
         if (deviceId.equals("000000000000000") && this.deviceId.equals("")) {
            deviceId = "NuboTester" + Integer.valueOf((int) (Math.random() * 1000000.0d) + 100000).toString();
            this.activationKey = deviceId;
         }
      }else{
         deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      // With a hidden package "p", the id "abc" becomes "abc_p", which keeps ids for different
      // hidden packages apart.
      if (this.hideAppPackageName != null && this.hideAppPackageName.length() > 0)
         deviceId = deviceId + "_" + this.hideAppPackageName;
      return deviceId;
   }

   public int getClientFrameRate() {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      // Reads the app's default preferences, not "login_details". "low", "normal" and "high" map
      // to 2, 3 and 4; the default "server" and any unknown value give 1.
      String frRate = preferences.getString("frame_rate", "server");
      Log.e("nubo.NuboParams", "getClientFrameRate: " + frRate);
      if (frRate.equals("low")) {
         return 2;
      }
      if (frRate.equals("high")) {
         return 4;
      }
      if (frRate.equals("normal")) {
         return 3;
      }
      return 1;
   }

   /**
    * Returns the queued requests and empties the queue.
    */
   public PendingRequest[] drainPendingRequests() {
      // Because copying and clearing happen under the list's monitor, callers that also lock
      // pendingRequests cannot add a request between the copy and the clear. An empty queue
      // returns an empty array.
      synchronized (pendingRequests) {
         PendingRequest[] requests = new PendingRequest[pendingRequests.size()];
         PendingRequest[] result = (PendingRequest[]) pendingRequests.toArray(requests);
         pendingRequests.clear();
         return result;
      }
   }

   public String getVirtualEmail() {
      if (this.hideNuboApp)
         this.email = "va_" + getStoredDeviceId() + "_" + this.hideAppPackageName + this.hideAppDomain;
      return this.email;
   }

   public String getStoredDeviceId() {
      if(withService){
         // In service mode the id is recomputed on every call instead of using the value cached at
         // construction.
         this.deviceId = getDeviceId();
      }
      return this.deviceId;
   }

   public String getGatewayIp() {
      // The preference read replaces the field before decryption. When no entry is stored, the
      // current field value is used as the default.
      if ((this.prefs != null) && (!TextUtils.isEmpty(this.gatewayIp = prefs.getString(PREF_GW_IP, this.gatewayIp)))) {
         this.gatewayIp = ConfigResolver.getInstance().decrypt(this.gatewayIp);
      }
      return this.gatewayIp;
   }
   public String getTrackHistory() {
      if ((this.prefs != null)) {
         // Returns the saved history, which can differ from the in-memory trackHistory field.
         return this.prefs.getString("track_history", "");
      }
      return "";
   }

   public byte[] getEncryptedBytesPref(String key) {
      SharedPreferences pref = PreferenceManager
              .getDefaultSharedPreferences(context);
      String val = getSecurePref(key, null, pref);
      if (val == null) {
         return null;
      }
      return Base64.decode(val, Base64.DEFAULT);
   }

   /**
    * Reads an encrypted preference value and decrypts it if it was stored with an "enc:" prefix.
    */
   public static String getSecurePref(String key, String def, SharedPreferences prefs) {
      String val = prefs.getString(key, def);
      // For example, "enc:XYZ" is returned as the decryption of "XYZ", while "plain" is returned
      // unchanged. A missing key returns def as it is.
      if (val != null && val.startsWith("enc:")) {
         return ConfigResolver.getInstance().decrypt(val.substring(4));
      }
      return val;
   }

   /**
    * Stores an encrypted preference value with "enc:" prefix marker.
    */
   public static void putSecurePref(String key, String value, SharedPreferences.Editor editor) {
      // Every value gets the prefix, so getSecurePref always decrypts what this wrote.
      editor.putString(key, "enc:" + ConfigResolver.getInstance().encrypt(value));
   }

   public void putBytesPref(String key, byte[] val) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor edit = pref.edit();
      if (val == null) {
         // remove old value
         edit.remove(key);
      } else {
         // Base64.DEFAULT may insert line breaks, and getEncryptedBytesPref decodes with the same
         // flag.
         putSecurePref(key, android.util.Base64.encodeToString(val, Base64.DEFAULT), edit);
      }
      edit.commit();
   }

   public synchronized String getMgmtUrl() {
      if (this.mgmtLocked) {
         return mgmtUrl;
      }
      // An empty or missing entry keeps the current field value. A value starting with "http" is
      // plain and returned unchanged; anything else is decrypted.
      if ((this.prefs != null) && (!TextUtils.isEmpty(this.mgmtUrl = prefs.getString(PREF_MGMT_IP, this.mgmtUrl))) && (!this.mgmtUrl.startsWith("http"))) {
         this.mgmtUrl = ConfigResolver.getInstance().decrypt(this.mgmtUrl);
         // The internal address is only used when the device has an address in 172.16.*
         if(this.mgmtUrl.startsWith("https://mgmt-internal.example")) {
            boolean isGlobalMgmt = false;
            String ipAddress = "";
            try {
               List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
               for (NetworkInterface intf : interfaces) {
                  List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                  for (InetAddress addr : addrs) {
                     // The first non-loopback address starting with "172.16" stops both loops. An
                     // interface error, or no such address, leaves the flag false.
                     if (!addr.isLoopbackAddress()) {
                        ipAddress = addr.getHostAddress();
                        if (ipAddress.startsWith("172.16")) {
                           isGlobalMgmt = true;
                           break;
                        }
                     }
                  }
                  if (isGlobalMgmt)
                     break;
               }
            } catch (Exception e) { } // exceptions are ignored

            if(!isGlobalMgmt){
               // The public address replaces the internal one only in memory; the preference still
               // holds the internal URL.
               this.mgmtUrl = "https://mgmt.example";
            }
         }
      }
      return this.mgmtUrl;
   }

   public synchronized void setActivationKey(String activationKey) {
      this.activationKey = activationKey;
      SharedPreferences.Editor editor = this.prefs.edit();
      if (editor != null) {
         // Always written encrypted; the constructor reads it back only when not in service mode.
         editor.putString(KEY_ACTIVATION_KEY, ConfigResolver.getInstance().encrypt(this.activationKey));
         editor.commit();
      }
   }

   public synchronized void setGatewayIp(String gatewayIp) {
      if ((this.prefs != null) && (!TextUtils.isEmpty(gatewayIp))) {
         if (gatewayIp.endsWith("/")) {
            gatewayIp = gatewayIp.substring(0, gatewayIp.length() - 1);
         }
         this.gatewayIp = gatewayIp;
         SharedPreferences.Editor editor = this.prefs.edit();
         if (editor != null) {
            editor.putString(PREF_GW_IP, ConfigResolver.getInstance().encrypt(this.gatewayIp));
            editor.commit();
         }
      }
   }

   public void appendTrackHistory(String message) {
      if(TextUtils.isEmpty(message)){
         return;
      }
      // Entries are joined with "***, " and each one gets "_" plus the local date and time. For
      // example, "a" then "b" give "a_D1***, b_D2".
      if(trackHistory.isEmpty()){
         trackHistory = message;
      }else{
         trackHistory = trackHistory + "***, " + message;
      }
      String dateString = DateFormat.getDateTimeInstance().format(new Date());
      trackHistory = trackHistory + "_" + dateString;
      if ((this.prefs != null)) {
         SharedPreferences.Editor editor = this.prefs.edit();
         if (editor != null) {
            editor.putString("track_history", trackHistory);
            editor.commit();
         }
      }
   }

   public synchronized void setGatewayPort(int gatewayPort) {
      // Zero and negative ports are ignored. The port is saved as an encrypted decimal string.
      if ((this.prefs != null) && (gatewayPort > 0)) {
         SharedPreferences.Editor editor = this.prefs.edit();
         if (editor != null) {
            editor.putString(PREF_GW_PORT, ConfigResolver.getInstance().encrypt(String.valueOf(gatewayPort)));
            editor.commit();
         }
      }
   }

   public synchronized void setGatewaySsl(boolean yes) {
      if (this.prefs != null) {
         SharedPreferences.Editor editor = this.prefs.edit();
         if (editor != null) {
            // Stored as a plain boolean, unlike the other gateway values.
            editor.putBoolean(PREF_GW_SSL, yes);
            editor.commit();
         }
      }
   }
   public void markGatewayConnected() {
      firstGatewayConnection = false;
      SharedPreferences.Editor editor = this.prefs.edit();
      if (editor != null) {
         // Saved so the next construction restores false.
         editor.putBoolean("firstGatewayConnection", firstGatewayConnection);
         editor.commit();
      }
   }

   public synchronized void setMgmtUrl(String mgmtUrl) {
      if (!TextUtils.isEmpty(mgmtUrl)) {
         if (mgmtUrl.startsWith("http")) {
            if (mgmtUrl.endsWith("/")) {
               mgmtUrl = mgmtUrl.substring(0, mgmtUrl.length() - 1);
            }
            this.mgmtUrl = mgmtUrl;
            if (!this.mgmtLocked && this.prefs != null) {
               SharedPreferences.Editor editor = this.prefs.edit();
               if (editor != null) {
                  editor.putString(PREF_MGMT_IP, ConfigResolver.getInstance().encrypt(mgmtUrl));
                  editor.commit();
               }
            }
         }
      }
   }
   public void formatWatermark(String watermark) {
      if (watermark == null || watermark.length() == 0) {
         formattedWatermark = "";
      }else {
         String email = this.email;
         formattedWatermark = watermark.replaceAll("\\$(?i)email\\$", email);
         String username = "";
         int i = email.indexOf("@");
         if (i > 0) {
            username = email.substring(0, i);
         }
         formattedWatermark = formattedWatermark.replaceAll("\\$(?i)user\\$", username);
         formattedWatermark = formattedWatermark.replaceAll("\\$(?i)appname\\$", context.getResources().getString(R.string.app_name));
         formattedWatermark = formattedWatermark.replaceAll("\\$(?i)datetime\\$", DateFormat.getDateTimeInstance().format(new Date()));
         Log.e("nubo.NuboParams", "Watermark: " + watermark + ", formatted: " + formattedWatermark);
      }
   }

   /** Notification service type: 1 = FCM, 2 = NCM. */
   public int notificationService = 1;

   public static boolean permissionsNeeded;
}
