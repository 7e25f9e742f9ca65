/*
 * Reacts to mobile and Wi-Fi connectivity changes, and to teardown, by writing a state code into
 * the shared ConnectionState singleton and updating fields of the wrapped NuboClientActivity. Each
 * write to connectionState.state happens while holding that instance's lock: 2 for mobile, 1 for
 * Wi-Fi and -1 on release. The mobile path turns the current network service type into a frame
 * rate. The Wi-Fi path does nothing while the activity is finishing or paused, and can redirect to
 * another screen instead of updating the activity.
 */
package app.client.support;

import android.view.View;

import app.client.support2.GeneralUtils;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ServiceTypes;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.WifiDisableActivity;
import com.taldalio.util.Log;

public final class ActivityStateController {

    /**
     * Controller to handle activity lifecycle and state transitions
     *
     */
    public final NuboClientActivity activity;

    public ActivityStateController(NuboClientActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the shared connection state to 2 and, when connected, picks a frame rate from the network
     * service type; other service types leave the rate unchanged.
     */
    public final void onMobileConnectionChanged(boolean connected) {
        ConnectionState connectionState = ConnectionState.getInstance();
        synchronized (connectionState) {
            connectionState.state = 2;
        }
        activity.onMobileNetwork = connected;
        if (connected) {
            // The four handled types map to rates like this: unknown and 3G both give 3, 2G gives
            // 2 and 4G gives 4. For example, a 4G network sets networkFrameRate to 4.
            int serviceType = ServiceTypes.fromNetworkType(GeneralUtils.getNetworkType());
            switch (serviceType) {
                case ServiceTypes.NETWORK_UNKNOWN:
                    activity.networkFrameRate = 3;
                    break;
                case ServiceTypes.NETWORK_2G:
                    activity.networkFrameRate = 2;
                    break;
                case ServiceTypes.NETWORK_3G:
                    activity.networkFrameRate = 3;
                    break;
                case ServiceTypes.NETWORK_4G:
                    activity.networkFrameRate = 4;
                    break;
            }
        }
    }

    public final void onWifiConnectionChanged(boolean connected) {
        // A finishing activity is ignored completely, before anything is logged.
        if (activity.finishing) return;
        Log.i("nubo.NuboClientActivity", "onWifiConnectionChanged. connected: " + connected);
        // While the activity is paused, neither the connection state nor the activity fields
        // change.
        if (!activity.paused) {
            ConnectionState connectionState = ConnectionState.getInstance();
            synchronized (connectionState) {
                connectionState.state = 1;
            }
            // With wifiDisable set, the method opens WifiDisableActivity and returns before
            // isResumed or the frame rate are touched. If the class lookup by name fails,
            // ErrorActivity is opened in its place.
            if (NuboParams.getInstance().wifiDisable) {
                try {
                    GeneralUtils.openScreen(activity, Class.forName(WifiDisableActivity.class.getName()));
                } catch (ClassNotFoundException e) {
                    Log.e("nubo.NuboClientActivity", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
                    GeneralUtils.openScreen(activity, ErrorActivity.class);
                }
                return;
            }
            // isResumed follows the connected flag, so a disconnect clears it but leaves
            // networkFrameRate at its old value.
            activity.isResumed = connected;
            if (connected) {
                activity.networkFrameRate = 3;
            }

        }
    }

    public final void releaseResources() {
        if (activity.errorDialog != null) {
            activity.dismissDialog();
        }

        // The image view is hidden through runOnUiThread, so the view change runs on the UI thread
        // whichever thread calls this method. A view that is already GONE is skipped.
        if (activity.imageView != null && activity.imageView.getVisibility() != View.GONE) {
            activity.runOnUiThread(new HideImageTask(activity));
        }

        // The connection state is set to -1 last, after the dialog and image cleanup have been
        // started.
        ConnectionState connectionState = ConnectionState.getInstance();
        synchronized (connectionState) {
            connectionState.state = -1;
        }
    }
}
