/*
 * When fromTop is set and menuBar.fabLayoutParams has a top margin beyond 40% of screenHeight, the
 * menu bar's views are removed. In every other case, startStatusBar runs with the orientation
 * helper's rotation and a null second argument.
 */
package app.client.support;

import android.widget.RelativeLayout;

import com.taldalio.client.NuboClientActivity;

import app.ui.MenuBarManager;

public final class SlidingPanelTask implements Runnable {
    public final NuboClientActivity activity;
    public final boolean fromTop;

    public SlidingPanelTask(NuboClientActivity activity, boolean fromTop) {
        this.activity = activity;
        this.fromTop = fromTop;
    }

    @Override
    public final void run() {
        if (fromTop) {
            MenuBarManager menuBar = activity.menuBarManager;
            RelativeLayout.LayoutParams c = menuBar.fabLayoutParams;
            // Example: with screenHeight 2000, a topMargin above 800 removes the views, while 800
            // or less falls through to startStatusBar.
            if (c != null && c.topMargin > menuBar.screenHeight * 0.4) {
                menuBar.removeViews();
                return;
            }
        }

        activity.menuBarManager.startStatusBar(activity.orientationHelper.rotation, null);
    }
}
