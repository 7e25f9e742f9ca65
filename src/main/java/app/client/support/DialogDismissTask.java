/*
 * Dismisses the activity's current window, which must be non-null, then wakes all threads waiting
 * on this task's own monitor.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class DialogDismissTask implements Runnable {

    public final NuboClientActivity activity;

    public DialogDismissTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (this) {
            activity.currentWindow.dismiss();
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
