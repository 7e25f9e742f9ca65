/*
 * Adds the container to the activity's window manager with the stored layout params. Unlike
 * ViewRemoveRunnable, any exception from addView propagates to the caller.
 */
package app.client.support;

import android.view.WindowManager;
import android.widget.LinearLayout;

import com.taldalio.client.NuboClientActivity;

public final class ViewAddRunnable implements Runnable {

    public final NuboClientActivity activity;
    public final LinearLayout container;
    public final WindowManager.LayoutParams layoutParams;

    public ViewAddRunnable(NuboClientActivity activity,
                            ContainerLayout container,
                            WindowManager.LayoutParams layoutParams) {
        this.activity = activity;
        this.container = container;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        activity.windowManager.addView(container, layoutParams);
    }
}
