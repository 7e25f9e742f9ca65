/*
 * Delayed teardown for a paused activity, which does nothing if the activity has resumed by the
 * time it runs. Otherwise it closes the socket, cancels the session timeout and other timers, and
 * removes the overlay and listeners. It also records the pause time, releases camera and media
 * resources, unregisters the notification receiver and disables client sensors.
 */
package app.client.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import sensors.ReconnectionStore;

public final class PauseTask implements Runnable {

    public final NuboClientActivity activity;

    public PauseTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.paused) {
            Log.v("nubo.NuboClientActivity", "postDelayed: closeSocket()");
            // socketClosedDuringPause is set before closing, as in CloseSocketTask.
            activity.socketClosedDuringPause = true;
            activity.closeSocket();

            // purge runs only after a task was cancelled, dropping cancelled tasks from the
            // timer's queue.
            if (activity.sessionTimeoutTask != null) {
                activity.sessionTimeoutTask.cancel();

                activity.sessionTimeoutTask = null;
                if (activity.sessionTimeoutTimer != null) {
                    activity.sessionTimeoutTimer.purge();
                }
            }

            activity.cancelTimers();
            if (activity.notificationsShown) {
                activity.removeOverlayView();
            }
            if (activity.orientationHelper != null) {
                activity.orientationHelper.stopListening();
            }
            // uptimeMillis counts from boot and excludes deep sleep, so the stored value is only
            // comparable with later uptimeMillis readings in the same boot.
            final long onPauseTimeStamp = SystemClock.uptimeMillis();
            // store onPauseTimeStamp
            final SharedPreferences settings = activity.getSharedPreferences("RECONNECTION_PREFS", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putLong("ON_PAUSE_TIMESTAMP", onPauseTimeStamp);
            // commit writes synchronously, so the timestamp is stored before the rest of the
            // teardown runs.
            editor.commit();

            activity.removeLocationListeners();

            // release allocated cameras and media players
            activity.cameraManager.releaseCamera(NuboClientActivity.NO_VALUE);
            activity.mediaManager.removeMediaplayersForProcess(NuboClientActivity.NO_VALUE);
            activity.mediaManager.removeAudioRecordsForProcess(NuboClientActivity.NO_VALUE);
            activity.mediaManager.removeMediaRecordersForProcess(NuboClientActivity.NO_VALUE);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.notificationReceiver);
            ReconnectionStore instance = ReconnectionStore.instance;
            // The shared ReconnectionStore is created here if none exists yet and is kept for
            // later callers.
            if (instance == null) {
                instance = new ReconnectionStore(activity);
                ReconnectionStore.instance = instance;
            }
            instance.disableClientSensors(NuboClientActivity.NO_VALUE);
        }
    }
}
