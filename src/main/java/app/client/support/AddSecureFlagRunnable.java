/*
 * Adds the window flag that lets the activity's window be shown over the lock screen, so the
 * change can be run as a Runnable.
 */
package app.client.support;

import android.view.WindowManager;

import com.taldalio.client.NuboClientActivity;

public final class AddSecureFlagRunnable implements Runnable {

    public final NuboClientActivity activity;

    public AddSecureFlagRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
