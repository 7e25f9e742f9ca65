/*
 * Periodic gateway-link check run from a java.util.Timer. It returns at once unless round-trip
 * checking is enabled, socketState is 1, and the activity is either not paused or has a
 * callbackProcessId. Otherwise it measures the time since lastCommandTime. A long silence triggers
 * the state change and reconnect described below; a shorter one sends a round-trip data command
 * for the current process id.
 */
package app.client.support;

import com.taldalio.api.Track;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.TimerTask;

public final class RoundTripTimerTask extends TimerTask {

    public final NuboClientActivity activity;

    public RoundTripTimerTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i;
        if ((!NuboClientActivity.roundTripCheckEnabled)
                || ((activity.paused) && (activity.callbackProcessId == -1))
                || (activity.socketState != 1))
            return;

        // On the first run after connectTimerActive is set, lastCommandTime is reset to now and
        // badRttCount to 0, so the time spent connecting does not count toward the 7000 ms limit.
        if (activity.connectTimerActive)
        {
            activity.connectTimerActive = false;
            activity.badRttCount = 0;
            activity.lastCommandTime = System.currentTimeMillis();
        }
        long l4 = System.currentTimeMillis() - activity.lastCommandTime;
        // More than 7000 ms since the last command moves the socket to state 5 and queues a single
        // reconnect after 2 seconds.
        if (l4 > 7000L)
        {
            Log.e("nubo.NuboClientActivity", "startRoundTripTimer. SOCKET_READ_TIMEOUT. timeDiff: " + l4);
            Track.getInstance().appendGatewayDisconnectMessage("Poor network condition. Exceeded no data timeout");
            activity.socketState = 5;
            synchronized(activity.reconnectPending)
            {
                if (!activity.reconnectPending)
                {
                    activity.reconnectPending = Boolean.valueOf(true);
                    NuboClientActivity.postReconnect(activity,2000L);

                }

                return;
            }
        }
        else
        {
            i = activity.currentProcessId();
            // If there is no current process (-1), the first key of windowStacks is used; if that
            // map is also empty, -1 is sent.
            if(i == -1 && !activity.windowStacks.isEmpty())
            {
                i = activity.windowStacks.keySet().iterator().next().intValue();
            }

            NuboClientActivity.sendRoundTripDataCommand(activity,i);
            return;
        }
    }
}
