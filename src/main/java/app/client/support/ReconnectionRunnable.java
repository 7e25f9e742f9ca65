/*
 * Decides whether a scheduled reconnect can go ahead. If the activity is paused or no reconnect is
 * pending, it only clears the pending flag. Otherwise it compares the time since the stored
 * disconnection timestamp with the passcodeTimeout client property. Past the timeout, it forces
 * revalidation through LoginController and closes any live channel. Within the timeout, it closes
 * a live channel and then either reopens the connection or shows the no-network view.
 */
package app.client.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.LoginController;
import com.taldalio.login.R;
import com.taldalio.ui.MovingLayout;
import com.taldalio.util.Log;

import app.client.support2.ReconnectionManager;

public final class ReconnectionRunnable implements Runnable {

    public final NuboClientActivity activity;

    public ReconnectionRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.paused || !activity.reconnectPending) {
            activity.clearReconnectPending();
        } else {
            ReconnectionManager reconnectionManager = activity.messageHandler;

            long l = SystemClock.uptimeMillis();
            String s = "RECONNECTION_PREFS";
            SharedPreferences sharedpreferences = activity.getSharedPreferences(s, Context.MODE_PRIVATE);
            // With no stored timestamp, the default is the current uptime, so the elapsed time is
            // 0 and the timeout branch is not taken.
            long l1 = sharedpreferences.getLong("DISCONNECTION_TIMESTAMP",l);

            String timeoutValue = activity.settings.clientProperties!=null&&activity.settings.clientProperties.containsKey("passcodeTimeout")? activity.settings.clientProperties.get("passcodeTimeout").toString():""; // timeout value read from clientProperties contains either empty, or in seconds
            long timeout = -1; // if there is no defined timeout, then set it to the default timeout value
            if (timeoutValue != null && !timeoutValue.isEmpty()) {
                try {
                    timeout = Long.parseLong(timeoutValue) * 1000;//converting from seconds to milliseconds
                } catch (NumberFormatException ex) {
                    Log.e("nubo.NuboClientActivity", "FastOrSlowReconnectionRunnable. clientProperties: invalid passcodeTimeout number");
                }
            }
            if (timeout < 0) { // if no timeout is set on the gateway, then set default timeout value
                timeout = 60000L;
            }

            // Example: passcodeTimeout "30" gives 30000 ms, so a gap of 45000 ms forces
            // revalidation. A missing, unparsable or negative value falls back to 60000 ms.
            if (l - l1 > timeout) {
                activity.clearReconnectPending();
                Track.getInstance().appendGatewayConnectMessage("stayed in background longer than reconnection timeout, need to re-enter password in order to reconnect");

                LoginController.getInstance().checkValidation(activity, false, null);

                GatewaySocketThread gatewaysocketthread = activity.channel;
                boolean flag = gatewaysocketthread != null && !gatewaysocketthread.stopped;
                if (flag) {
                    Log.v("nubo.NuboClientActivity", "mFastOrSlowReconnectionRunnable. stayed in background longer than reconnection timeout");
                    activity.closeSocket();
                }

            } else {
                // The connection is reopened only when the activity has resumed or an error was
                // flagged; in every other case the no-network view is shown.
                boolean errorState = activity.isResumed || activity.errorOccurred;
                GatewaySocketThread gatewaysocketthread1 = activity.channel;
                boolean flag1 = gatewaysocketthread1 != null && !gatewaysocketthread1.stopped;
                if (flag1) {
                    if (errorState) {
                        Track.getInstance().appendGatewayConnectMessage("Re-connect after error");
                    }
                    Log.v("nubo.NuboClientActivity", "mFastOrSlowReconnectionRunnable. close socket");
                    activity.closeSocket();
                }

                if (errorState) {
                    reconnectionManager = activity.messageHandler;
                    Log.v("nubo.NuboClientActivity", "mFastOrSlowReconnectionRunnable. re-open socket");
                    activity.openConnection();
                } else {
                    // Here the pending flag is cleared and the error_no_network layout is added to
                    // frameLayout instead of reconnecting.
                    activity.clearReconnectPending();
                    reconnectionManager = activity.messageHandler;
                    View mErrorDialogView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.error_no_network, null);
                    // R.id.image must resolve to a MovingLayout in the current layout, or the cast
                    // or the postInvalidate call fails.
                    MovingLayout gif = (MovingLayout) activity.findViewById(R.id.image);
                    gif.postInvalidate();
                    activity.frameLayout.addView(mErrorDialogView);
                }
            }
        }
    }
}
