package com.taldalio.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.biometric.BiometricManager;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboParams;
import com.taldalio.api.StringAppender;
import com.taldalio.api.StringJoiner;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import app.flow.SyncValidationRequest;
import app.flow.ClientConfRequest;
import app.flow.MgmtRetryRunnable;
import app.flow.SendValidateCompleteListener;
import app.flow.ValidationRequest;

import app.client.support2.GeneralUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * LoginController is a singleton that drives the activation, validation and
 * authentication flow of the login screens.
 */
public class LoginController {

    private static final String JSON_ACTIVATION_KEY = "activationKey";
    private static final String JSON_MESSAGE = "message";
    private static final String JSON_STATUS = "status";

    private static final int THREAD_SLEEP_INTERVAL = 2000;
    private static final int MAX_NUM_OF_RETRIES = 3;

    private static final String TAG = "nubo.LoginController";

    private static LoginController instance;

    public int mPasscodeTypeChange = 0;
    public boolean mAuthenticationRequired = false;
    public boolean mDisableUserAuthentication = false;

    public long mLastValidationTime = 0;

    public Handler sHandler = new Handler();

    public Object mLockObject = new Object();

    public boolean isStopValidation = false;

    // hold connections info object
    private ConnectionState mGlobalConnReceiver = ConnectionState.getInstance();

    /*
    Starts the validation flow. With an activation key the device is validated,
    otherwise the greeting screen is shown (or, when the app is hidden, the management retry flow runs).
    */

    public void checkValidation(final Activity currentActivity, boolean allowAutoValidate, Class<?> screen) {

        final NuboParams params = NuboParams.getInstance();

        // An empty key is treated the same as a missing one, so both lead to activation rather
        // than validation.
        if ((params.activationKey != null) && !params.activationKey.isEmpty()) {
            if (NuboParams.getInstance().hideNuboApp)
                mgmtRetryHandler(params, currentActivity, allowAutoValidate, false);
            else
                sendValidate(params, currentActivity, allowAutoValidate, null, screen);
        } else {
            if (NuboParams.getInstance().hideNuboApp)
                mgmtRetryHandler(params, currentActivity, allowAutoValidate, true);
            else
                GeneralUtils.openScreen(currentActivity, GreetingActivity.class);
        }
    }

    /**
     * Re-runs the validation check if the last successful validation is too old.
     * @param context Context of the Activity which launch this method
     */
    public void reCheckValidation(Activity context) {
        long now = System.currentTimeMillis();
        //Validate if it has been more than 5 minutes since validation was successful
        if (now - mLastValidationTime > 1000 * 60 * 5) {
            Log.i(TAG, "Re-validating login after timeout");
            checkValidation(context, false, null);
        }
    }

    /**
     * Runs the management retry flow on a background thread
     * @param params config parameters
     * @param currentActivity Context of the Activity which launch this method
     * @param allowAutoValidate passed on to the validation flow
     * @param needToActivate true when there is no activation key yet
     */
    private void mgmtRetryHandler(final NuboParams params, final Activity currentActivity, final boolean allowAutoValidate, final boolean needToActivate) {
        new Thread(new MgmtRetryRunnable(this, params, needToActivate, currentActivity, allowAutoValidate)).start();
    }

    /**
     * Checks fingerprint availability for FIDO authentication before continuing to the next screen
     * @param currentActivity Context of the Activity that launches this method
     * @param screen The screen to show next, or null to run the authentication flow
     */
    private void checkFingerprint(Activity currentActivity, Class<?> screen) {
        if ((NuboParams.getInstance().secondFactorAuthType.equals("fido") || NuboParams.getInstance().secondFactorAuthType.equals("ssenstone_fido"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = currentActivity.getSystemService(FingerprintManager.class);
            if (currentActivity.checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "user needs to accept permission");
                return;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                showFingerPrintMissing(currentActivity);
                return;
            }
        }
        validateAction(currentActivity, screen);
    }

    /**
     * Build and send the activate request to the server.
     * @param userId the user (virtual email or provisioning user id) the activation is for
     * @param currentActivity This is the Activity that launches this function
     * @param allowAutoValidate passed on to the request thread
     * @param responseExpected when not null and the app is hidden, the call waits for the response
     */
    public final void sendActivate(String userId, final Activity currentActivity, final boolean allowAutoValidate, final JSONObject[] responseExpected) {

        // While ClientApp.loggingEnabled is set, no activation request is sent at all.
        if (ClientApp.loggingEnabled)
            return;

        NuboParams params = NuboParams.getInstance();
        // With wifiDisable set, any connection state other than 2 stops the flow here and opens a
        // screen instead of sending the request.
        if (params.wifiDisable && (ConnectionState.getInstance().state != 2)){
            try {
                // The class is looked up by name first, so a lookup failure falls back to
                // ErrorActivity.
                Class.forName(WifiDisableActivity.class.getName());
                GeneralUtils.openScreen(currentActivity, WifiDisableActivity.class);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.openScreen(currentActivity, ErrorActivity.class);
            }
            return;
        }

        // Build the URL
        String activationToken = GeneralUtils.computeHmacSignature(userId, params.getStoredDeviceId());
        String url = ApiUrls.activateUrl(userId, params.regId, params.getStoredDeviceId(), params.subscriberId, activationToken, "Y", ClientApp.versionName, GeneralUtils.getDeviceName(), params.hideAppPackageName, null);

        // Send the request
        Thread activationRequest = new SyncValidationRequest(this, url, responseExpected, currentActivity, params, userId, allowAutoValidate);
        // The caller blocks only when both conditions hold: the app runs with a service or hidden,
        // and a response holder was passed in.
        if ((NuboParams.withService || NuboParams.getInstance().hideNuboApp) && (responseExpected != null)) {
            // Hidden app
            synchronized (mLockObject) {
                try {
                    // The thread is started inside the synchronized block, so it cannot notify
                    // mLockObject before this thread is waiting on it.
                    activationRequest.start();
                    int maxWaitMillis = (NuboParams.withService) ? 15000 : 60000;
                    // The wait is bounded: 15000 + 2000 = 17000 ms with a service, otherwise 60000
                    // + 2000 = 62000 ms. After the timeout the call returns even if no response
                    // arrived.
                    mLockObject.wait(maxWaitMillis + THREAD_SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Visible app
            activationRequest.start();
        }
    }

    /**
     * Send the validate request to the server.
     * @param params  config parameters
     * @param currentActivity  This is the Activity that launches this function
     * @param allowAutoValidate passed on to the request thread
     * @param responseExpected when not null and the app is hidden, the call waits for the response
     * @param screen The screen to show once validation is done
     */

    public final void sendValidate(final NuboParams params, final Activity currentActivity, final boolean allowAutoValidate, final JSONObject[] responseExpected, final Class<?> screen) {

        if (ClientApp.loggingEnabled)
            return;

        if (params.wifiDisable && (ConnectionState.getInstance().state != 2)){
            try {
                Class.forName(WifiDisableActivity.class.getName());
                GeneralUtils.openScreen(currentActivity, WifiDisableActivity.class);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.openScreen(currentActivity, ErrorActivity.class);
            }
            return;
        }
        Log.i("nubo.LoginController","sendValidate");

        // If there's a callback and it says we need to proceed, proceed (otherwise, wait for this API's caller to 'notify' proceeding)
        NuboLifecycleListener appListener = NuboActivity.nuboLifecycleListener;
        if (appListener != null) {
            // A true return means the listener takes over, and validation continues only once the
            // SendValidateCompleteListener is invoked.
            if (appListener.beforeValidate(new SendValidateCompleteListener(this, params, currentActivity, allowAutoValidate, responseExpected, screen))) {

                return;
            }
        }

        sendValidateImp(params, currentActivity, allowAutoValidate, responseExpected, screen);

    }
    /**
     * Sends the validate request without consulting the lifecycle listener; sendValidate and the
     * completion listener both end here.
     */
    public final void sendValidateImp(final NuboParams params, final Activity currentActivity, final boolean allowAutoValidate, final JSONObject[] responseExpected, final Class<?> screen) {
        // Mail
        String mail = params.getVirtualEmail();

        // Reset any potential self-management parameters
        params.resetPasscodePending = false;
        // These fields are cleared before every validation, so values from the previous session
        // cannot carry into this response's handling.
        params.loginToken = "";
        params.passcodeActivationRequired = false;
        params.authType = "";
        params.adminName = "";
        params.disableStatus = 0;
        params.biometricValidated = false;
        params.passwordValidated = false;
        params.cancelBiometric = false;
        params.cancelPassword = false;
        params.cancelOtp = false;
        params.passwordLocked = false;
        params.canSetOtpToken = false;
        params.otpType = ClientApp.Params.OTP_TYPE_TOTP;
        params.formattedWatermark = "";

        // Build the URL
        String url = ApiUrls.validateUrl(mail, params.getStoredDeviceId(), com.taldalio.api.ClientApp.versionName,params.hideAppPackageName);

        // Create a post data and add a 'customParams" to it if needed
        JSONObject postData = null;
        JSONObject customParams = params.customValidateParams;
        // With no customValidateParams, postData stays null and the request carries no body.
        if (customParams != null) {
            postData = new JSONObject();
            try {
                postData.put("customParams", customParams);
                Log.i(TAG, "sendValidate: postData: " + postData.toString());
            } catch (JSONException e) {
                Log.e(TAG, "sendValidate: Failed to put customParams", e);
            }
        }

        // Send the request
        Thread validationRequest = new ValidationRequest(this, url, postData, responseExpected, currentActivity, params, allowAutoValidate, screen);
        // Same blocking rule and wait bounds as in sendActivate.
        if ((NuboParams.withService || NuboParams.getInstance().hideNuboApp) && (responseExpected != null)) {
            // Hidden app
            synchronized (mLockObject) {
                try {
                    validationRequest.start();
                    int maxWaitMillis = (NuboParams.withService) ? 15000 : 60000;
                    mLockObject.wait(maxWaitMillis + THREAD_SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Visible app
            validationRequest.start();
        }
    }

    /**
     * Requests the client configuration from management
     * @param currentActivity Context of the Activity that launches this method
     * @param screen The screen to show once the configuration is received
     */
    public void getClientConf(final Activity currentActivity, final Class<?> screen) {

        if (ClientApp.loggingEnabled)
            return;

        if (NuboParams.getInstance().wifiDisable && (ConnectionState.getInstance().state != 2)){
            try {
                Class.forName(WifiDisableActivity.class.getName());
                GeneralUtils.openScreen(currentActivity, WifiDisableActivity.class);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                GeneralUtils.openScreen(currentActivity, ErrorActivity.class);
            }
            return;
        }

        NuboParams params = NuboParams.getInstance();

        // Bit flags of the configuration parts this client supports
        int supportedConf = 1;
        // supportedConf is a bit set: 1 is the base part, 3 adds bit 2, and 4 is ORed in. For
        // example, extended support with confMode 1 and extra conf enabled gives 3 | 4 = 7.
        if (params.supportsExtendedConf() && params.confMode != 2) {
            supportedConf = 3;
        }
        if (params.extraConfEnabled) {
            supportedConf = supportedConf | 4;
        }

        // The loginToken query parameter is taken from the loginToken field, which sendValidateImp resets
        // to "".
        String loginToken = NuboParams.getInstance().loginToken;
        String url = StringJoiner.appendTo("/getClientConf?loginToken=", new StringBuilder()).append(ApiUrls.encode(loginToken))
                .append("&supportedConf=").append(Integer.toString(supportedConf)).toString();

        // The regid parameter is added only for version codes of 340 and above; a regId that fails
        // to encode is sent as an empty value.
        if (ClientApp.getVersionCode() >= 340) {
            String regId = NuboParams.getInstance().regId;
            if (regId != null && regId.length() > 0) {
                StringBuilder builder = StringAppender.join(url, "&regid=");
                String encodedRegId;
                try {
                    encodedRegId = URLEncoder.encode(regId, "UTF-8");
                } catch (Exception e) {
                    Log.e("nubo.Debugger", "validateHTTP_URI: ", e);
                    encodedRegId = "";
                }
                url = builder.append(encodedRegId).toString();
            } else {
                Log.e("nubo.Debugger", "getClientConf: RedID is empty!");
            }
        }

        // The Handler binds to the calling thread's Looper, so getClientConf has to be called from
        // a thread that has one.
        Handler handler = new Handler();
        new ClientConfRequest(this, url, handler, currentActivity, params, screen).start();
    }

    /**
     * A non-null screen skips authentication entirely.
     */
    public void validateAction(Activity currentActivity, Class<?> screen) {
        if (screen != null)
            GeneralUtils.openScreen(currentActivity, screen);
        else
            nuboAuthProcess(currentActivity);
    }

    /*
        showMgmtError shows whatever error is returned from mgmt.
        When the app is hidden, the activation key is cleared and the current screen is opened again.
        Without an error message the error screen is shown.
     */
    public static void showMgmtError(int rspcode, JSONObject responseJson, Activity activity) {
        String errorString = null;
        Class<?> nextScreen = null;
        try {
            // A missing "message" key leaves errorString null, which leads to ErrorActivity.
            errorString = responseJson.getString("message");
        } catch (JSONException e) {
            // no message in the response
        }
        if (!TextUtils.isEmpty(errorString)) {
            Log.e(TAG, "Error in management. status: " + rspcode + " errorMsg: " + errorString);
            // When the app is hidden, the activation key is cleared and the same activity reopens,
            // so the next pass starts activation again.
            if (NuboParams.getInstance().hideNuboApp) {
                NuboParams.getInstance().setActivationKey("");
                nextScreen = activity.getClass();
            } else
                GeneralUtils.showErrorScreen(activity, errorString);

        } else {
            Log.e(TAG, "Error in management. status: " + rspcode);
            nextScreen = ErrorActivity.class;
        }
        if (nextScreen != null)
            GeneralUtils.openScreen(activity, nextScreen);
    }

    /**
     * show customize error or open errorActivity
     * @param rspcode
     * @param responseJson
     * @return false when neither withService nor hideNuboApp is set
     */
    private boolean showWithServiceMgmtError(int rspcode, JSONObject responseJson, Activity currentActivity) {
        // This method does nothing and returns false unless the app runs with a service or is
        // hidden.
        if (!(NuboParams.withService || NuboParams.getInstance().hideNuboApp))
            return false;

        String errorString = null;
        Class<?> nextScreen = null;
        try {
            errorString = responseJson.getString("message");
        } catch (JSONException e) {
            // no message in the response
        }
        if ((errorString != null) && !errorString.isEmpty()) {
            Log.e(TAG, "Error in management. status: " + rspcode + " errorMsg: " + errorString);
            if (NuboParams.getInstance().hideNuboApp) {
                NuboParams.getInstance().setActivationKey("");
                nextScreen = currentActivity.getClass();
            } else
                GeneralUtils.showErrorScreen(currentActivity, errorString);

        } else {
            Log.e(TAG, "Error in management. status: " + rspcode);
            nextScreen = ErrorActivity.class;
        }
        if (nextScreen != null)
            GeneralUtils.openScreen(currentActivity, nextScreen);
        return true;
    }

    /**
     * auth flow process
     * it will do authentication and after success move user to NuboClientActivity
     * @param currentActivity
     * @return - false when an error screen was shown or validation has to start over,
     *            true otherwise.
     */
    public boolean nuboAuthProcess(Activity currentActivity) {

        NuboParams params = NuboParams.getInstance();

        // case auth flow failed
        // this first one should happen only for validation flow,
        // mgmt does not give recommendation but it's asking to go to reg method check
        if (mAuthenticationRequired) {
            // The value returned is true only when the SignIn screen was opened in the visible
            // app.
            if (NuboParams.withService || params.hideNuboApp)
                GeneralUtils.showErrorScreen(currentActivity, "Returned authenticationRequired from mgmt");
            else
                GeneralUtils.openScreen(currentActivity, SignIn.class);
            return !(NuboParams.withService || params.hideNuboApp);
        }

        // check min log level - auth type recommendation
        int authRequired = params.clientAuthType;

        // Each client auth type other than NONE picks an auth order; any other value, or a case
        // whose guard flag is set, falls through to the direct client launch below.
        if (authRequired == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD) {
            if (!params.passwordValidated) {
                // if PASSCODE can be show due to recommendation and app configuration
                if (tryPassword(currentActivity, params)) {
                    return true;
                } else {
                    Log.e(TAG, "Some authentication options cancelled. re-start validation process");
                    checkValidation(currentActivity, false, null);
                    return false;
                }
            }
        }
        else if (authRequired == ClientApp.Params.CLIENT_AUTH_TYPE_BIOMETRICOTP) {

            if (!params.biometricValidated) {
                // if show BIOMETRIC is possible and required (otherwise we will try OTP)
                if (tryBiometricOTPAuth(currentActivity, params)) {
                    return true;
                } else {
                    Log.e(TAG, "Some authentication options cancelled. re-start validation process");
                    checkValidation(currentActivity, false, null);
                    return false;
                }
            }
        }
        else if (authRequired == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP) {
            // passcode is skipped when passwordValidated is set, nothing is tried when biometricValidated is set as well
            if (params.passwordValidated && !params.biometricValidated) {
                // if show BIOMETRIC is possible and required (otherwise we will try OTP)
                if (tryBiometricOTPAuth(currentActivity, params)) {
                    return true;
                } else {
                    Log.e(TAG, "Some authentication options cancelled. re-start validation process");
                    checkValidation(currentActivity, false, null);
                    return false;
                }
            } else if (!params.passwordValidated) {
                if (tryPassword(currentActivity, params)) {
                    return true;
                } else if (tryBiometricOTPAuth(currentActivity, params)) {
                    return true;
                } else {
                    Log.e(TAG, "Some authentication options cancelled. re-start validation process");
                    checkValidation(currentActivity, false, null);
                    return false;
                }
            }
        }
        else if (authRequired == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD_OR_BIOMETRICOTP) {

            if (!params.passwordValidated && !params.biometricValidated) {
                // if show BIOMETRIC is possible and required (otherwise we will try OTP)
                if (params.authUserPreference != ClientApp.Params.AUTH_PREFERENCE_PASSWORD && tryBiometricOTPAuth(currentActivity, params)) {
                    return true;
                } else if (tryPassword(currentActivity, params)) {
                    return true;
                } else {
                    Log.e(TAG, "Some authentication options cancelled. re-start validation process");
                    checkValidation(currentActivity, false, null);
                    return false;
                }
            }
        }

        // No authentication screen to show: store the disconnection timestamp and go to the client
        SharedPreferences sharedPreferences = currentActivity.getSharedPreferences("RECONNECTION_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong("DISCONNECTION_TIMESTAMP", SystemClock.uptimeMillis());
        editor.commit();

        if (currentActivity instanceof NuboClientActivity) {
            Log.e(TAG, "nuboAuthProcess. go back to calling NuboClientActivity..");
            NuboClientActivity clientActivity = (NuboClientActivity) currentActivity;
            // Calls onResume directly so the existing client activity reconnects instead of a new
            // one being launched.
            clientActivity.onResume();
        }
        else {
            GeneralUtils.launchActivity(currentActivity, NuboClientActivity.class, null, false);
        }

        return true;
    }

    /**
     * Tries to open the biometric login screen, and otherwise the OTP screen.
     * @param currentActivity
     * @param params
     * @return true if a screen was opened
     */
    private boolean tryBiometricOTPAuth(Activity currentActivity, NuboParams params) {

        boolean preferBiometric = true;
        // Biometric login needs a clientAuthType from BIOMETRICOTP up, no cert pin, touch disabled,
        // and secondAuthMethod BIOMETRIC or BIOMETRIC_OR_OTP; OTP is the fallback when
        // secondAuthMethod is OTP or BIOMETRIC_OR_OTP.
        preferBiometric = preferBiometric && (params.clientAuthType >= ClientApp.Params.CLIENT_AUTH_TYPE_BIOMETRICOTP);
        preferBiometric = preferBiometric && !params.biometricValidated;
        preferBiometric = preferBiometric && (!params.cancelBiometric);
        preferBiometric = preferBiometric && (params.secondAuthMethod == ClientApp.Params.SECOND_AUTH_METOD_BIOMETRIC || params.secondAuthMethod == ClientApp.Params.SECOND_AUTH_METOD_BIOMETRIC_OR_OTP);


        // if FINGERPRINT is possible and required
        if (preferBiometric && checkBiometricPossible(currentActivity)) {
            GeneralUtils.openScreen(currentActivity, BiometricLogin.class);
            return true;
        }
        // if OTP is possible and required
        if (params.clientAuthType >= ClientApp.Params.CLIENT_AUTH_TYPE_BIOMETRICOTP && !params.biometricValidated && !params.cancelOtp && (params.secondAuthMethod == ClientApp.Params.SECOND_AUTH_METOD_OTP || params.secondAuthMethod == ClientApp.Params.SECOND_AUTH_METOD_BIOMETRIC_OR_OTP)) {
            // show OTP passcode screen
            GeneralUtils.openScreen(currentActivity, OTPForm.class);
            return true;
        }


        return false;
    }

    /**
     * try to open passcode window (this activity will handle both 6 digits and 4 digits options)
     * @param currentActivity
     * @param params
     * @return true if passcode screen opened and false otherwise
     */
    private boolean tryPassword(Activity currentActivity, NuboParams params) {
        // When biometricValidated is set, the passcode screen is possible only for
        // CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP.
        if ((params.clientAuthType == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD || params.clientAuthType == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP || params.clientAuthType == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD_OR_BIOMETRICOTP) && !params.passwordValidated && !params.cancelPassword && (!params.biometricValidated || params.clientAuthType == ClientApp.Params.CLIENT_AUTH_TYPE_PASSWORD_AND_BIOMETRICOTP))
        {
            int frameRateSetting = params.passcodeType;
            // mPasscodeTypeChange == 1 flips passcodeType between 0 and 1, so a stored 0 shows
            // EnterPassword and a stored 1 shows the passcode path.
            if (!params.passcodeActivationRequired && mPasscodeTypeChange == 1) {
                if (frameRateSetting == 0)
                    frameRateSetting = 1;
                else
                    frameRateSetting = 0;
            }
            // showing password screen if configured to do so
            if (frameRateSetting == 1 && !NuboParams.withService && !NuboParams.getInstance().hideNuboApp && !mDisableUserAuthentication) {
                GeneralUtils.openScreen(currentActivity, EnterPassword.class);
                return true;
            }
            else {
                if ((NuboParams.getInstance()).passcodeActivationRequired) {
                    if (!NuboParams.withService && !NuboParams.getInstance().hideNuboApp) {
                        GeneralUtils.openScreen(currentActivity, SelectPasscode.class);
                        return true;
                    }
                    else
                    {
                        GeneralUtils.showErrorScreen(currentActivity, "Returned passcodeActivationRequired from mgmt");
                        return false;
                    }
                }
                else if (!NuboParams.withService && !NuboParams.getInstance().hideNuboApp && !mDisableUserAuthentication) {
                    GeneralUtils.openScreen(currentActivity, EnterPasscode.class);
                } else {
                    //in other authentication options
                    GeneralUtils.launchActivity(currentActivity, NuboClientActivity.class, null, false);
                }

                // Returns true on both branches above, including the direct client launch, so the
                // caller never restarts validation from there.
                return true;
            }
        }
        return false;
    }

    private boolean checkBiometricPossible(Activity activity) {


        boolean isFingerprintPossible = false;

        BiometricManager biometricManager = BiometricManager.from(activity);
        // Result codes not listed in this switch leave the result false.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(TAG, "App can authenticate using biometrics.");
                isFingerprintPossible = true;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e(TAG, "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e(TAG, "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e(TAG, "BIOMETRIC_ERROR_NONE_ENROLLED.");
                // the biometric login screen is still used when no biometrics are enrolled
                isFingerprintPossible = true;
                break;
        }

        return isFingerprintPossible;
    }


    private LoginController() {
    }	// constructor

    /**
     * The instance is created lazily without synchronization, so first use should happen on a
     * single thread.
     */
    public static LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }


    /**
     * Opens the screen informing the user that there are no fingerprints stored on the device.
     *
     * @param currentActivity
     */
    private void showFingerPrintMissing(Activity currentActivity)
    {
        GeneralUtils.openScreen( currentActivity, FingerprintMissingActivity.class);

    }

    /*
    Shows a non-cancelable dialog asking the user to update the app.
     */
    public void showVersionUpdateDialog(final Activity currentActivity) {

        final Dialog dialog = new Dialog(currentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_version_update);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be dismissed by back or outside taps; only the OK button listener
        // handles it.
        dialog.setCancelable(false);

        Button okButtonDialog = dialog.findViewById(R.id.okDialogBtn);

        okButtonDialog.setOnClickListener(new UpdateDialogClickListener(currentActivity, dialog));

        dialog.show();
    }

    /**
     * Only sets the flag; the request threads are the ones expected to read isStopValidation.
     */
    public synchronized void stopValidation() {
        this.isStopValidation = true;
    }

}
