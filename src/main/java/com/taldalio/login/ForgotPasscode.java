/*
 * Confirmation screen for resetting a passcode, password, biometric key or OTP key. onCreate picks
 * the label from NuboParams flags. myClickHandler handles the two buttons: cancel restarts login
 * through LoginController. OK builds a resetPasscode URL carrying the login token and an action
 * chosen by the same flags, then either opens WifiDisableActivity or starts a
 * ForgotPasscodeRequest. Both buttons finish the activity.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.client.support2.GeneralUtils;
import app.flow.ForgotPasscodeRequest;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ApiUrls;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class ForgotPasscode extends NuboActivity {
    public TextView resetPasscodeView;
    /**
     * The privateFone flavor skips the shared screen background.
     */
    public boolean isPrivateFlavor = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling equals on clientFlavor requires it to be non-null.
        if (NuboParams.getInstance().clientFlavor.equals("privateFone") ) {
            isPrivateFlavor = true;
        }
        setContentView(R.layout.forgot_passcode);
        if (!isPrivateFlavor) {
            GeneralUtils.setScreenBackground(this.findViewById(R.id.forgotPasscodeRL));
        }
        if ( ClientApp.isXlarge ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        resetPasscodeView = (TextView) findViewById(R.id.resetPasscode);
        // Label priority: resetBiometricFlag, then resetOtpFlag, then passcodeType 1, otherwise the
        // passcode text.
        if (NuboParams.getInstance().resetBiometricFlag) {
            resetPasscodeView.setText(R.string.resetBiometricKey);
        } else if ( NuboParams.getInstance().resetOtpFlag  ) {
            resetPasscodeView.setText(R.string.resetOTPKey);
        } else if ( NuboParams.getInstance().passcodeType == 1 ) {
            resetPasscodeView.setText(R.string.resetPassword);
        } else {
            resetPasscodeView.setText(R.string.resetPasscode);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        boolean checkRooted = NuboParams.getInstance().checkAntivirus;
        Track.getInstance().trackSession("ForgotPasscodeOnResume", 1, "ForgotPasscode OnResume screen");
    }

    @Override
    public final void onPause() {
        super.onPause();
        Track.getInstance().trackSession("ForgotPasscodeOnPause", 1, "ForgotPasscode OnPause screen");
    }

    /**
     * Click handler for the cancel and OK buttons.
     */
    public void myClickHandler(View view) {
        switch (view.getId()) {
            case R.id.fpButtonCancel:
                // Cancel
                LoginController.getInstance().nuboAuthProcess(this);
                this.finish();
                break;

            case R.id.fpButtonOK:
                // Request a passcode reset.
                String uri = UrlBuilder.build(NuboParams.getInstance().loginToken, StringAppender.append("/resetPasscode?loginToken=", new StringBuilder()));
                // The action follows the same priority as the label: biometric adds action=4, OTP
                // adds action=5, and a plain passcode or password reset adds no action.
                if (NuboParams.getInstance().resetBiometricFlag) {
                    uri += "&action=4";
                } else  if ( NuboParams.getInstance().resetOtpFlag ) {
                    uri += "&action=5";
                }
                // withService is a static flag; when it is set, the URL is passed through
                // ApiUrls.withSessionId.
                if ( NuboParams.withService ) {
                    uri = ApiUrls.withSessionId(uri);
                }
                // Same gate as in ExistingUserActivation.sendActivationLink: with Wi-Fi use
                // disabled and a connection state other than 2, no request is made.
                if ( NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2 ) {
                    try {
                        GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
                    } catch (ClassNotFoundException e) {
                        Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                        GeneralUtils.openScreen(this, ErrorActivity.class);
                    }
                } else {
                    // The Handler is bound to the thread running the click, the main thread, and
                    // is handed to the request.
                    Handler handler = new Handler();
                    new ForgotPasscodeRequest(this, uri, handler).start();
                }
                // Both branches finish right away, without waiting for the request or the opened
                // screen.
                this.finish();
                break;
        }
    }
}
