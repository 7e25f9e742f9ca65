/*
 * Receives connectivity-change broadcasts and turns them into calls on the activity holder and the
 * connection controller; each is optional and skipped while null. A loss sets connectionLost,
 * releases resources, disconnects the controller and reports the lost mobile or Wi-Fi link. The
 * next broadcast without noConnectivity clears the activity's error counters once, may trigger a
 * reconnect, and then reports a connected mobile or Wi-Fi network. isNetworkAvailable is a
 * separate static check of the active network.
 */
package app.client.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.net.ConnectivityManagerCompat;

import com.taldalio.api.ConnectionController;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

/**
 * Tracks connectivity broadcasts; connectionLost is true after a loss was seen and is reset on the
 * next regain.
 */
public final class ConnectionMonitor extends BroadcastReceiver {
    /**
     * Static slot for a shared receiver; nothing in this class assigns it.
     */
    public static ConnectionMonitor instance;
    public ConnectionController sessionManager;

    public ActivityStateController activityHolder;

    public boolean connectionLost = false;

    /**
     * Returns true only when an active network exists and is both available and connected; a
     * missing ConnectivityManager or any exception while querying yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            try {
                if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() &&
                        connectivityManager.getActiveNetworkInfo().isConnected()) {
                    isAvailable = true;
                }
            } catch (Exception e) {
                Log.e("ConnectionMonitor", "Exception", e);
            }
        }
        return isAvailable;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action return at once.
        if (!intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            return;
        } else {
            // The extra defaults to false, so a broadcast without it is handled as a regain.
            boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // activeNetwork may be null here, and later getType calls check for it.
            NetworkInfo activeNetwork = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent);
            this.handleConnectivityChange(activeNetwork, noConnectivity);
        }
    }

    public final void handleConnectivityChange(NetworkInfo activeNetwork, boolean noConnectivity) {
        if (!noConnectivity) {
            // Runs only once after a loss: clears the last error code and the error count and, if the activity is
            // in the foreground and its channel is gone, asks it to reconnect.
            if (this.connectionLost) {
                ActivityStateController holder = this.activityHolder;
                if (holder != null) {
                    NuboClientActivity activity = holder.activity;
                    activity.lastErrorCode = 0;
                    activity.errorCount = 0;
                    // Only a foreground activity is asked to reconnect, and only when its channel
                    // is null or stopped; a paused activity just gets its counters cleared.
                    if (!activity.paused) {
                        Track.getInstance().appendGatewayDisconnectMessage("Mobile Connection Changed.");
                        GatewaySocketThread channel = activity.channel;
                        if (channel == null || channel.stopped) {
                            activity.handleStateChange(true);
                        }
                    }
                }
                // Cleared even when activityHolder is null, so a loss seen with no holder is not
                // replayed on a later regain.
                this.connectionLost = false;
            }

            // A null network, or a type other than mobile and Wi-Fi, gets no notification; a
            // network that is not yet connected also gets only the reset above.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (activeNetwork.isConnected()) {
                    ActivityStateController holder = this.activityHolder;
                    if (holder != null) {
                        holder.onMobileConnectionChanged(true);
                    }

                    ConnectionController sessionManager = this.sessionManager;
                    if (sessionManager != null) {
                        Log.d("nubo.GlobalConnReceiver", "Connection Changed To Mobile");
                        ConnectionState state = sessionManager.state;
                        // state is written under its own monitor so code locking the same
                        // ConnectionState sees a consistent value; only the mobile path sets it
                        // here, while Wi-Fi goes through onWifiConnected.
                        synchronized (state) {
                            state.state = 2;
                        }
                    }
                }
            } else {
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (activeNetwork.isConnected()) {
                        ActivityStateController holder = this.activityHolder;
                        if (holder != null) {
                            holder.onWifiConnectionChanged(true);
                        }
                        ConnectionController sessionManager = this.sessionManager;
                        if (sessionManager != null) {
                            sessionManager.onWifiConnected();
                        }
                    }
                }
            }
        } else {
            // Set first so that the next regain runs the reset block even if the holder or
            // controller is missing now.
            this.connectionLost = true;
            ActivityStateController holder = this.activityHolder;
            if (holder != null) {
                holder.releaseResources();
            }
            ConnectionController sessionManager = this.sessionManager;
            if (sessionManager != null) {
                sessionManager.onDisconnected();
            }
            // A null network or another type gets only the generic release and disconnect above.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                ActivityStateController stateHolder = this.activityHolder;
                if (stateHolder != null) {
                    stateHolder.onMobileConnectionChanged(false);
                }
            } else {
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    ActivityStateController stateHolder = this.activityHolder;
                    if (stateHolder != null) {
                        stateHolder.onWifiConnectionChanged(false);
                    }
                }
            }
        }
    }
}
