/*
 * Removes the container from the activity's window manager, printing and swallowing any exception,
 * such as one raised for a view that is not attached.
 */
package app.client.support;

import android.widget.LinearLayout;

import com.taldalio.client.NuboClientActivity;

public final class ViewRemoveRunnable implements Runnable {
    public final LinearLayout container;

    public final NuboClientActivity activity;

    public ViewRemoveRunnable(NuboClientActivity activity, ContainerLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void run() {
        try {
            activity.windowManager.removeView(container);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
