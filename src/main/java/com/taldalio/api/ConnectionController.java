package com.taldalio.api;

import android.net.ConnectivityManager;

import com.taldalio.util.Log;

/**
 * Receives updates from ConnectionMonitor and records the current connection in state.state,
 * where -1 means no connection.
 */
public final class ConnectionController {

    public final void onDisconnected() {
        Log.d(TAG, "No Connectivity");
        // Writes under the state's lock; readers should lock the same ConnectionState to see a
        // consistent value.
        synchronized (state){
            state.state = -1;
        }
    }

    public final void onWifiConnected() {
        Log.d(TAG, "Connection Changed To Wifi");
        synchronized (state){
            state.state = ConnectivityManager.TYPE_WIFI;
        }
    }

    public ConnectionController(ConnectionState state) {
        this.state = state;
    }

    public final ConnectionState state;

    private static final String TAG = "nubo.GlobalConnReceiver";
}
