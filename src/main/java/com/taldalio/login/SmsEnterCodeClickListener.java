/*
 * Click listener for the SMS code entry screen, which has two buttons. The send button joins the
 * digit fields and passes the result to SMSEnterCode.verifyCode. The second button's action
 * depends on NuboParams: a locked password resends the unlock link, and any pending reset
 * (passcode, biometric or OTP) sends a reset-cancel request. Otherwise it clears the activation
 * key and email and reopens an activation screen.
 */
package com.taldalio.login;

import android.os.Handler;
import android.view.View;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;

import app.flow.SmsResetPasscodeRequest;
import app.flow.UnlockPasscodeRequest;

public final class SmsEnterCodeClickListener
        implements View.OnClickListener
{
    public final SMSEnterCode enterCodeScreen;

    @Override
    public final void onClick(View paramView)
    {
        int viewId = paramView.getId();
        if (viewId == R.id.nbSendButton)
        {
            SMSEnterCode enterCodeScreen = this.enterCodeScreen;
            StringBuffer localStringBuffer = new StringBuffer();
            int i = 0;
            // Field texts are joined in field order with no length check; for example "1", "2", ""
            // and "4" give "124".
            while (i < enterCodeScreen.digitFields.length)
            {
                String str = enterCodeScreen.digitFields[i].getText().toString();
                localStringBuffer.append(str);
                i++;
            }

            SMSEnterCode.verifyCode(enterCodeScreen, localStringBuffer.toString());
        }
        else if (viewId == R.id.nbCreatePlayer)
        {
            // The checks run in order, so a locked password wins over a pending reset and resends
            // the unlock link.
            if (NuboParams.getInstance().passwordLocked)
            {
                StringBuilder url = StringAppender.append("/resendUnlockPasswordLink?activationKey=", new StringBuilder());
                String resendPasscodeUrl = UrlBuilder.build(NuboParams.getInstance().activationKey, url);
                if (NuboParams.provisioningMode) {
                    resendPasscodeUrl = ApiUrls.withSessionId(resendPasscodeUrl);
                }
                // On this path the button stays clickable. The request receives this listener, not
                // the screen.
                new UnlockPasscodeRequest(this, resendPasscodeUrl, new Handler()).start();
            }
            else if ((NuboParams.getInstance().resetPasscodePending) || (NuboParams.getInstance().resetBiometricFlag) || (NuboParams.getInstance().resetOtpFlag))
            {
                // Disabled against repeat taps; it is re-enabled here only when the Wi-Fi-disabled
                // screen is opened.
                this.enterCodeScreen.createPlayerButton.setClickable(false);
                String cancelResetPasscode = UrlBuilder.build(
                        NuboParams.getInstance().activationKey,
                        StringAppender.append("/resetPasscode?action=2&activationKey=", new StringBuilder())
                );


                if (NuboParams.provisioningMode) {
                    cancelResetPasscode = ApiUrls.withSessionId(cancelResetPasscode);
                }
                SMSEnterCode phoneNumberScreen = this.enterCodeScreen;
                // Same Wi-Fi gate as the cancel button on the pending-reset screen: state other
                // than 2 with Wi-Fi disabled shows a screen instead of sending.
                if ((NuboParams.getInstance().wifiDisable) && (ConnectionState.getInstance().state != 2)) {
                    phoneNumberScreen.createPlayerButton.setClickable(true);
                    try {
                        GeneralUtils.openScreen(phoneNumberScreen, Class.forName("com.taldalio.login.WifiDisableActivity"));
                    }
                    catch (ClassNotFoundException localClassNotFoundException)
                    {
                        Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + localClassNotFoundException.getMessage());
                        GeneralUtils.openScreen(phoneNumberScreen, ErrorActivity.class);
                    }
                } else {
                    Handler localHandler = new Handler();
                    new SmsResetPasscodeRequest(phoneNumberScreen, cancelResetPasscode, localHandler).start();
                }
            } else {
                // Saving the cleared key and email means stored login details no longer point at
                // the abandoned activation.
                NuboParams.getInstance().setActivationKey("");
                NuboParams.getInstance().email = "";
                NuboParams.getInstance().saveLoginDetails();
                Class<?> userActivationActivity;
                // smsActivation takes precedence over the createuserdisable resource; CreatePlayer
                // is used only when neither applies.
                if (NuboParams.getInstance().smsActivation) {
                    userActivationActivity = SMSUserActivation.class;
                } else if (this.enterCodeScreen.getResources().getBoolean(R.bool.createuserdisable)) {
                    userActivationActivity = ExistingUserActivation.class;
                } else {
                    userActivationActivity = CreatePlayer.class;
                }
                GeneralUtils.openScreen(this.enterCodeScreen, userActivationActivity);
                this.enterCodeScreen.finish();
            }
        }
    }

    public SmsEnterCodeClickListener(SMSEnterCode enterCodeScreen)
    {
        this.enterCodeScreen = enterCodeScreen;
    }
}
