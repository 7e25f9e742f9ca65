/*
 * Click listener for the cancel button on the pending passcode-reset screen. It disables the
 * button and builds the cancel URL from the activation key, adding the session id in provisioning
 * mode. When Wi-Fi use is disabled and the connection state is not 2, it opens a Wi-Fi-disabled
 * screen; otherwise it starts a ResetPasscodeRequest.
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

import app.flow.ResetPasscodeRequest;

public final class ResetPasscodeCancelListener
        implements View.OnClickListener
{
    public final ResetPasscodePending pending;

    @Override
    public final void onClick(View paramView)
    {
        if (paramView.getId() == R.id.resetPasscodeCancelBtnBtn)
        {
            // Disabled so repeated taps can't start duplicate requests; this code re-enables it
            // only on the Wi-Fi-disabled path.
            pending.cancelBtn.setClickable(false);
            String cancelResetPasscode = UrlBuilder.build(
                    NuboParams.getInstance().activationKey,
                    StringAppender.append("/resetPasscode?action=2&activationKey=", new StringBuilder())
            );
            if (NuboParams.provisioningMode) {
                cancelResetPasscode = ApiUrls.withSessionId(cancelResetPasscode);
            }
            Log.e("ResetPasscodePending", "resetPasscodeCall: cancel request");
            if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2) {
                pending.cancelBtn.setClickable(true);
                try {
                    // The screen is looked up by class name; if the class can't be found,
                    // ErrorActivity is shown instead.
                    GeneralUtils.openScreen(pending, Class.forName("com.taldalio.login.WifiDisableActivity"));
                } catch (ClassNotFoundException e) {
                    Log.e("resetPasscodeCall", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                    GeneralUtils.openScreen(pending, ErrorActivity.class);
                }
            } else {
                // Handler() binds to the calling thread's Looper, the UI thread for a click, so
                // anything the request posts to it runs there.
                Handler handler = new Handler();
                new ResetPasscodeRequest(pending, cancelResetPasscode, handler).start();
            }
        }
    }

    public ResetPasscodeCancelListener(ResetPasscodePending paramResetPasscodePending)
    {
        pending = paramResetPasscodePending;
    }
}
