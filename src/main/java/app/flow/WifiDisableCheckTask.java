/*
 * Checks once a second whether wifi has been turned off, counting each check. When the shared
 * wifiDisable flag is set and the connection state is 2, it stops the checks and opens the welcome
 * screen. Otherwise it posts the activity's checkConnectionType runnable again after 1000 ms.
 */
package app.flow;

import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.login.WelcomeScreen;
import com.taldalio.login.WifiDisableActivity;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;

public final class WifiDisableCheckTask implements Runnable {

    public final WifiDisableActivity activity;

    public WifiDisableCheckTask(final WifiDisableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.i("nubo.WifiDisable", "Checking if user disabled wifi...");
        activity.checkConnectionCounter++;
        if(NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state == 2) {
            Log.i("nubo.WifiDisable", "User disabled wifi! resuming login process...");
            // Removing any pending post of checkConnectionType stops further checks.
            activity.mHandler.removeCallbacks(activity.checkConnectionType);
            GeneralUtils.openScreen(activity, WelcomeScreen.class);
        }
        else {
            activity.mHandler.postDelayed(activity.checkConnectionType, 1000);
        }
    }
}
