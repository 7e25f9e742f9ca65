/*
 * On run, asks the activity's current window, when one is set, to update its visibility against
 * the activity's focus window.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class ActivityPopRunnable implements Runnable {
    public final NuboClientActivity activity;

    public ActivityPopRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void run() {
        if (activity.currentWindow != null)
            activity.currentWindow.updateVisibility(activity.focusWindow);
    }
}
