/*
 * Runnable that closes the activity's socket after a pause, but only while the activity is still
 * paused, no callback process is pending (callbackProcessId is -1) and no location permission
 * request is outstanding.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class CloseSocketTask implements Runnable {
    public final NuboClientActivity activity;

    public CloseSocketTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.paused &&
                activity.callbackProcessId == -1 &&
                !activity.locationPermissionRequested) {
            Log.v("nubo.NuboClientActivity", "closeSocketInPauseAfterOperation: closeSocket()");
            activity.socketClosedDuringPause = true;
            activity.closeSocket();
        }
    }
}
