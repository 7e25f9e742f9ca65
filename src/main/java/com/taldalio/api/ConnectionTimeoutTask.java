package com.taldalio.api;

import java.net.HttpURLConnection;
import java.util.TimerTask;

public final class ConnectionTimeoutTask extends TimerTask {
    public final HttpURLConnection connection;

    /**
     * @param connection the connection to timeout when time is reached.
     */
    public ConnectionTimeoutTask(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * {@inheritDoc}
     * @see TimerTask#run()
     */
    @Override
	public final void run() {
        // A null connection makes run() do nothing.
        if(connection != null) {
            connection.disconnect();
        }
    }
}
