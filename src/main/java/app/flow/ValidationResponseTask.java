/*
 * Turns a validation reply into the next login step, running on the controller's handler. A null
 * reply opens ErrorActivity unless the app runs as a service or is hidden. When the platform
 * version and photo compression are in range, they are stored and the client properties are
 * copied. The status then picks a screen, a delayed retry through RetryValidationTask, the update
 * dialog or a management error. A status, version or compression that fails its check ends in an
 * error screen, and malformed JSON opens ErrorActivity. State is shared through the request's
 * NuboParams, the NuboParams singleton, ClientApp statics and LoginController fields.
 */
package app.flow;

import android.os.Handler;
import android.text.TextUtils;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.ui.DownloadExternalWallpaperTask;
import app.ui.WallpaperManager;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.login.ActivationExpired;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.DisableUserDevice;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.PasswordLock;
import com.taldalio.login.ResetPasscodePending;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the validation response from the server.
 */
public final class ValidationResponseTask implements Runnable {
    public final JSONObject response;
    /**
     * The request that produced the reply; its activity, params, controller, autoValidate flag and
     * target class drive every branch below.
     */
    public final ValidationRequest validation;

    /**
     * A class constructor.
     *
     * @param activation the validation request
     * @param response   validation response data from server
     */
    public ValidationResponseTask(final ValidationRequest activation, final JSONObject response) {
        this.validation = activation;
        this.response = response;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {

        try {
            if (response == null) {
                Log.e("nubo.Debugger", "WelcomeScreen:: EEROR - ConnectionError");
                // In service or hidden mode no screen is opened for a failed connection; when an
                // objects array was passed, a caller waiting on the lock already received the null
                // reply through ValidationRequest.callback.
                if (NuboParams.withService || NuboParams.getInstance().hideNuboApp) {
                    // Do nothing
                } else {
                    GeneralUtils.openScreen(validation.activity, ErrorActivity.class);
                }
                return;
            }

            // optInt yields 0 for a missing or non-numeric status, so a reply without a status is
            // treated as status 0.
            final int status = response.optInt("status");

            /* data center unavailable while running as a service or with the app hidden */
            if (status == 8 && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) {
                Log.i("nubo.LoginController", "data center unavailable");
                return;
            }

            final String message = response.optString("message");

            final int platformVersionCode = response.optInt("platformVersionCode");
            final int photoCompression = response.optInt("photoCompression");
            final JSONObject clientProperties = response.optJSONObject("clientProperties");
            // Defaults to 0. Only the value 3 changes routing, sending the status 4, pending
            // status 0 and status 100 to 102 cases to SMSEnterCode instead of other screens.
            int deviceApprovalType = response.optInt("deviceapprovaltype", 0);

            // If the status, version or compression fails its check, control falls out of this
            // block to the shared error screen at the end; only the accepted path returns early.
            if (ParamValidator.checkStatus(status)) {

                // Accepted ranges are 0 to 1000 for the platform version and 0 to 100 for
                // compression; for example, platformVersionCode 1200 is logged and ends in the
                // "one or more params is not valid" screen.
                if (platformVersionCode < 0 || platformVersionCode > 1000) {
                    Log.e("ParamValidatorUtil", "checkPlatformVersionCode ERROR platformCode: " + platformVersionCode);
                } else if (photoCompression < 0 || photoCompression > 100) {
                    Log.e("ParamValidatorUtil", "checkPhotoComperssion ERROR compression: " + photoCompression);
                } else {
                    // valid param

                    Log.e("nubo.LoginController", "platformVersionCode: " + platformVersionCode);

                    Log.d("nubo.ClientApp", "setPlatformVersion: " + platformVersionCode);

                    // The version is written to ClientApp's override and to the cached value, and
                    // saved with the login details before any status is handled, so an error
                    // status still updates it.
                    ClientApp.overrideRevision = platformVersionCode;

                    NuboParams.getInstance().cachePlatformVersion = platformVersionCode;

                    NuboParams.getInstance().saveLoginDetails();

                    ClientApp.defaultQuality = photoCompression;

                    // Each property is validated on its own: invalid ones are logged and skipped
                    // while the rest are still stored, and a valid wallpaper value also starts a
                    // download of that wallpaper.
                    if (clientProperties != null) {
                        for (Iterator<String> iter = clientProperties.keys(); iter.hasNext(); ) {

                            String key = iter.next();
                            // get(key).toString() turns numbers and booleans into text, so {"x":
                            // 5} is checked and stored as "5".
                            String value = clientProperties.get(key).toString();
                            if (ParamValidator.checkClientProperty(key, value)) {
                                validation.params.clientProperties.put(key, value);
                                if (key.equals("wallpaper")) {
                                    new DownloadExternalWallpaperTask(WallpaperManager.getInstance(validation.activity.getApplicationContext())).execute(value);
                                }
                            } else {
                                Log.d("nubo.LoginController", "one or more params is not valid");
                            }
                        }
                    }

                    final int passwordType = response.optInt("passcodetype");
                    final int passwordMinChars = response.optInt("passcodeminchars");
                    final int passcodeTypeChange = response.optInt("passcodetypechange");

                    // Starts from the current stored setting. Only revision 85 or later with a
                    // non-empty sendCameraDetails overrides it, and Boolean.valueOf makes any text
                    // other than "true" (ignoring case) false.
                    boolean enabledFlag = validation.params.sendCameraDetails;

                    if (ClientApp.getCachedRevision() >= 85) {
                        String sendCameraDetails = response.optString("sendCameraDetails");

                        if (!TextUtils.isEmpty(sendCameraDetails)) {
                            enabledFlag = Boolean.valueOf(sendCameraDetails);
                        }
                    }

                    Track.getInstance().trackSession("Validation", status, message);

                    // In service or hidden mode every status except 1 and 301 goes straight to
                    // showMgmtError, so the screens and retries below are not used there.
                    if (status != 1 && status != 301
                            && (NuboParams.withService || NuboParams.getInstance().hideNuboApp)) {
                        LoginController.showMgmtError(status, response, validation.activity);
                        return;
                    }

                    switch (status) {
                        // The success path copies the user, token and policy fields into the
                        // request's params and saves them. loginToken is read with get, so a reply
                        // without it throws and ends in ErrorActivity.
                        case 1: {
                                final NuboParams nuboParams = validation.params;
                                final NuboParams params = validation.params;
                                params.firstName = response.optString("firstName").toString();
                                params.lastName = response.optString("lastName").toString();
                                params.jobTitle = response.optString("jobTitle").toString();
                                params.loginToken = response.get("loginToken").toString();
                                // True only for the text "true" in any case; a missing key gives
                                // false.
                                params.sendTrackData = Boolean.valueOf(response.optString("sendTrackData").toString());
                                params.trackDataUrl = response.optString("trackDataUrl").toString();
                                params.orgName = response.optString("orgName").toString();
                                params.authType = response.optString("authType", "");
                                params.passcodeActivationRequired = response.optBoolean("passcodeActivationRequired", false);
                                nuboParams.passcodeType = passwordType;
                                nuboParams.passcodeMinChars = passwordMinChars;
                                nuboParams.sendCameraDetails = enabledFlag;

                                final String mgmtUrl = response.optString("mgmtURL");
                                // An empty mgmtURL keeps the current management URL.
                                if (!mgmtUrl.isEmpty()) {
                                    Log.e("nubo.Debugger", "Change Management URL to: " + mgmtUrl);
                                    params.setMgmtUrl(mgmtUrl);
                                }

                                // A missing clientauthtype or secondauthmethod defaults to 1, and
                                // a missing otptype to 0.
                                params.clientAuthType = response.optInt("clientauthtype", 1);
                                params.secondAuthMethod = response.optInt("secondauthmethod", 1);
                                params.otpType = response.optInt("otptype", 0);

                                params.formatWatermark(response.optString("watermark", ""));

                                params.canSelectBiometricToken = response.optBoolean("canSetBiometricToken", false);
                                params.canSetOtpToken = response.optBoolean("canSetOTPToken", false);

                                // Saved only after every field above is set, so the stored details
                                // match this reply.
                                params.saveLoginDetails();

                                validation.controller.mAuthenticationRequired = response.optBoolean("authenticationRequired", false);
                                validation.controller.mDisableUserAuthentication = response.optBoolean("disableUserAuthentication", false);

                                validation.controller.mPasscodeTypeChange = passcodeTypeChange;

                                // Records when this successful validation happened, in
                                // milliseconds since the epoch.
                                validation.controller.mLastValidationTime = System.currentTimeMillis();

                                // Platform version 202 or higher goes through getClientConf; below
                                // that, validateAction is called directly with the same activity
                                // and target class.
                                if (platformVersionCode >= 202) {
                                    validation.controller.getClientConf(validation.activity, validation.targetClass);
                                } else {
                                    validation.controller.validateAction(validation.activity, validation.targetClass);
                                }
                            }
                            break;
                        case 2:
                            GeneralUtils.openScreen(validation.activity, ActivationExpired.class);
                            break;
                        case 3:
                            validation.activity.runOnUiThread(new ShowVersionUpdateTask(this));
                            break;
                        case 4:
                            // passwordLocked is set in every status 4 case. On PasswordLock or
                            // SMSEnterCode the screen stays and validation is retried after 1000
                            // ms. From any other screen the user goes to SMSEnterCode when
                            // deviceApprovalType is 3, or to PasswordLock otherwise.
                            NuboParams.getInstance().passwordLocked = true;
                            if (validation.activity instanceof PasswordLock || validation.activity instanceof SMSEnterCode) {
                                // new Handler() binds to the looper of the current thread, which
                                // is the thread running this task.
                                Handler myHandler = new Handler();
                                // RetryValidationTask re-runs checkValidation silently unless the
                                // controller's isStopValidation flag is set, and clears that flag
                                // either way.
                                RetryValidationTask myRunnable = new RetryValidationTask(this);
                                myHandler.postDelayed(myRunnable, 1000);
                            } else if (deviceApprovalType == 3) {
                                GeneralUtils.openScreen(validation.activity, SMSEnterCode.class);
                            } else {
                                GeneralUtils.openScreen(validation.activity, PasswordLock.class);
                            }

                            break;
                        // Statuses 5 and 6 both store the disable status and admin contact for
                        // DisableUserDevice; 6 also replaces orgName.
                        case 5:
                            validation.params.disableStatus = status;
                            validation.params.adminName = response.optString("adminName").toString();
                            validation.params.adminEmail = response.optString("adminEmail").toString();
                            GeneralUtils.openScreen(validation.activity, DisableUserDevice.class);
                            break;
                        case 6:
                            validation.params.disableStatus = status;
                            validation.params.adminName = response.optString("adminName").toString();
                            validation.params.adminEmail = response.optString("adminEmail").toString();
                            validation.params.orgName = response.optString("orgName").toString();
                            GeneralUtils.openScreen(validation.activity, DisableUserDevice.class);
                            break;
                        case 8:
                            Log.i("nubo.LoginController", "data center unavailable");
                            LoginController.showMgmtError(status, response, validation.activity);
                            break;
                        // Status 0 is routed by its message. "activation pending" (any case)
                        // retries when auto-validating; otherwise it opens ActivationLink for
                        // non-SMS activation with deviceApprovalType other than 3, or
                        // SMSEnterCode. A device ID mismatch opens ActivationExpired, any other
                        // text shows error 902, and an empty message opens ErrorActivity.
                        case 0:
                            if (!TextUtils.isEmpty(message)) {
                                // contains makes the match loose: for example, "User activation
                                // pending approval" is routed here too.
                                if (message.toLowerCase().contains("activation pending")) {
                                    if (validation.autoValidate) {
                                        Handler myHandler = new Handler();
                                        RetryValidationTask myRunnable = new RetryValidationTask(this);
                                        myHandler.postDelayed(myRunnable, 1000);
                                    } else if (!NuboParams.getInstance().smsActivation && deviceApprovalType != 3) {
                                        GeneralUtils.openScreen(validation.activity, ActivationLink.class);
                                    } else {
                                        GeneralUtils.openScreen(validation.activity, SMSEnterCode.class);
                                    }
                                } else if (message.equalsIgnoreCase("device ID recived from client doesnt indentical to the one in activation table")) {
                                    Log.e("nubo.LoginController", "device ID recived from client doesnt indentical to the one in activation table");
                                    GeneralUtils.openScreen(validation.activity, ActivationExpired.class);
                                } else {
                                    GeneralUtils.showErrorScreen(validation.activity, String.valueOf(902));
                                }
                            } else {
                                GeneralUtils.openScreen(validation.activity, ErrorActivity.class);
                            }
                            break;
                        // For manual validation, 101 sets the biometric reset flag and 102 the OTP
                        // reset flag before the screen is chosen, while 100 sets neither.
                        // Auto-validation only schedules a retry after 1000 ms.
                        case 100:
                        case 101:
                        case 102:
                            if (!validation.autoValidate) {
                                if (status == 101) {
                                    NuboParams.getInstance().resetBiometricFlag = true;
                                } else if (status == 102) {
                                    NuboParams.getInstance().resetOtpFlag = true;
                                }

                                if (NuboParams.getInstance().smsActivation || deviceApprovalType == 3) {
                                    GeneralUtils.openScreen(validation.activity, SMSEnterCode.class);
                                } else {
                                    GeneralUtils.openScreen(validation.activity, ResetPasscodePending.class);
                                }
                            } else {
                                Handler myHandler = new Handler();
                                RetryValidationTask myRunnable = new RetryValidationTask(this);
                                myHandler.postDelayed(myRunnable, 1000);
                            }
                            break;
                        case 301:
                            // A non-empty mgmtURL locks and switches the management URL; a retry
                            // is scheduled after 1000 ms whether or not a URL came.
                            final String mgmtUrl = response.optString("mgmtURL");
                            if (!mgmtUrl.isEmpty()) {
                                validation.params.mgmtLocked = true;
                                validation.params.setMgmtUrl(mgmtUrl);
                            }

                            Handler myHandler = new Handler();
                            RetryValidationTask myRunnable = new RetryValidationTask(this);
                            myHandler.postDelayed(myRunnable, 1000);
                            break;
                        default:
                            // Any other status the validator accepts is passed to showMgmtError.
                            LoginController.showMgmtError(status, response, validation.activity);
                            break;
                    }
                    return;
                }
            }

            // Reached only when checkStatus, the version range or the compression range fails.
            Log.e("nubo.LoginController", "one or more params is not valid");

            GeneralUtils.showErrorScreen(validation.activity, "one or more params is not valid");
        } catch (JSONException e) {
            // A JSONException from loginToken or another get call lands here and opens
            // ErrorActivity, even in service or hidden mode.
            Log.e("nubo.Debugger", "checkValidation: Invalid json from server", e);
            GeneralUtils.openScreen(validation.activity, ErrorActivity.class);
        }
    }

}
