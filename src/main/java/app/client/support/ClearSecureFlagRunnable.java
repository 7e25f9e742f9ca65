/*
 * Clears the window flag that lets the activity's window be shown over the lock screen, undoing
 * what the matching add task sets.
 */
package app.client.support;

import android.view.WindowManager;

import com.taldalio.client.NuboClientActivity;

public final class ClearSecureFlagRunnable implements Runnable {

    public final NuboClientActivity activity;

    public ClearSecureFlagRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
