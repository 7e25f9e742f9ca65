package com.taldalio.api;

import android.net.ConnectivityManager;

import com.taldalio.util.Log;

/**
 * Receives updates from ConnectionMonitor and records the current network type in
 * owner.networkType, where -1 means no connection.
 */
public final class ConnectionController {

    public final void onNoConnectivity() {
        Log.d(TAG, "No Connectivity");
        // Writes under the owner's lock; readers should lock the same ConnectionState to see a
        // consistent value.
        synchronized (owner){
            owner.networkType = -1;
        }
    }

    public final void onWifiConnected() {
        Log.d(TAG, "Connection Changed To Wifi");
        synchronized (owner){
            owner.networkType = ConnectivityManager.TYPE_WIFI;
        }
    }

    public ConnectionController(ConnectionState owner) {
        this.owner = owner;
    }

    public final ConnectionState owner;

    private static final String TAG = "nubo.GlobalConnReceiver";
}
