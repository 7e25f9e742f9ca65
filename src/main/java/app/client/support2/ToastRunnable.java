/*
 * Shows a toast with a fixed message and duration using the helper's Context; it must run on a
 * thread with a Looper, for example posted through the helper's Handler.
 */
package app.client.support2;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final int duration;
    public final ReconnectionManager helper;
    public final String message;

    public ToastRunnable(ReconnectionManager helper, String message, int duration) {
        this.helper = helper;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        Toast.makeText(helper.context, message, duration).show();
    }
}
