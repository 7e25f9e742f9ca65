/*
 * Tears down the gateway connection: it marks the channel stopped, reports the disconnect, cancels
 * timers, closes the socket and reader, closes the remaining channels and sets socketState to 2.
 * The finally block notifies every thread waiting on lock whatever the outcome, so a caller
 * blocked in lock.wait() is released even when closing fails.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.IOException;

public final class CloseSocketTask2 implements Runnable {

    public final NuboClientActivity activity;
    public final Object lock;

    public CloseSocketTask2(NuboClientActivity activity, Object lock) {
        this.activity = activity;
        this.lock = lock;
    }

    @Override
    public final void run() {
        GatewaySocketThread channel;
        try {
            DeviceParams.getInstance(activity.getApplicationContext());
            channel = activity.channel;
            if (channel != null) {
                // Set before the disconnect report and timer cancel, so the stopped flag that
                // other code checks is already true during the rest of the teardown.
                channel.stopped = true;
            }
            NuboClientActivity.reportGatewayDisconnect(activity);
            activity.cancelTimers();
            if (channel != null) {
                if (channel.socket != null) {
                    channel.socket.close();
                }
                channel.stopped = true;
                if (channel.reader != null) {
                    channel.reader.clearAllCaches();

                    channel.reader.close();

                    channel.reader = null;
                }

                NuboClientActivity.closeChannels(activity);
            }
            // Reached only when no IOException was thrown; after a failed close, socketState keeps
            // its earlier value.
            activity.socketState = 2;
        } catch (IOException ioexception) {
            Log.e("nubo.NuboClientActivity", "closeSocket error", ioexception);
        } finally {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
