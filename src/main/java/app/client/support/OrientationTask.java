package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

/**
 * Applies currentOrientation; callers may wait on this object, which is notified once the attempt
 * ends.
 */
public final class OrientationTask implements Runnable {
    public final NuboClientActivity activity;
    public OrientationTask(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final synchronized void run() {
        try {
            activity.setRequestedOrientation(activity.currentOrientation);
        } catch (Exception e) {
            Log.e("nubo.NuboClientActivity", "logEB:Error changing orientation to " + activity.currentOrientation + " :" + e.getMessage());
            activity.setRequestedOrientation(activity.currentOrientation);
        } finally {
            // Holds the monitor from the synchronized run, so a waiting caller wakes only after the
            // orientation attempt ended.
            this.notify();
        }

    }
}
