/*
 * Keeps the current connection type in one shared object and sets up the receiver that updates it.
 * The constructor gives the shared ConnectionMonitor a ConnectionController pointing at this
 * object. It then reports the active network once, if there is one, and registers the monitor for
 * connectivity broadcasts on the application context.
 */
package com.taldalio.api;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.client.support.ConnectionMonitor;

public final class ConnectionState {
    public ConnectionState() {
        if(ConnectionMonitor.instance == null) {
            ConnectionMonitor.instance = new ConnectionMonitor();
        }
        // The controller writes into this object, so it is attached to the monitor before any
        // broadcast can arrive.
        ConnectionController conController = new ConnectionController(this);
        ConnectionMonitor.instance.sessionManager = conController;
        ConnectivityManager connectivityManager = (ConnectivityManager) ClientApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conType = connectivityManager.getActiveNetworkInfo();
        // With no active network nothing is reported and state stays -1 until a broadcast arrives.
        if (conType != null) {
            boolean isCon = !conType.isConnected();
            ConnectionMonitor.instance.handleConnectivityChange(conType, isCon);
        }
        IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ClientApp.getAppContext().registerReceiver(ConnectionMonitor.instance, connectionFilter);

    }

    /**
     * The current connection: -1 none, 1 Wi-Fi (ConnectivityManager.TYPE_WIFI), 2 mobile. Stays -1
     * until a connection is reported. Written under this object's lock.
     */
    public int state = -1;

    public static ConnectionState instance = null;

    /**
     * Creating the instance also registers the monitor, so repeated calls after the first only
     * return the same object.
     */
    public static ConnectionState getInstance() {
        if (instance == null) {
            instance = new ConnectionState();
        }
        return instance;
    }

    /**
     * Creates the shared state, which starts following connectivity changes.
     */
    public static void init() {
        getInstance();
    }

}
