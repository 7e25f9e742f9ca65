/*
 * Makes the current window visible again, undoing what HideMenuRunnable hides: a PanelDialog's
 * decor view, with the status bar restarted when restoreMenu is set, or a ClientPopupWindow's
 * content parent. Unlike ShowMenuRunnable, it neither calls updateVisibility nor wakes the
 * window's waiters.
 */
package app.client.support;

import android.view.View;
import android.widget.RelativeLayout;

import app.ui.MenuBarManager;
import app.lorsatra.ClientPopupWindow;
import app.lorsatra.PanelDialog;
import com.taldalio.client.NuboClientActivity;

public final class ShowMenuWindowRunnable implements Runnable {

    public final NuboClientActivity activity;

    public ShowMenuWindowRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void run() {
        if (activity.currentWindow instanceof PanelDialog) {
            ((PanelDialog) activity.currentWindow).getWindow().getDecorView().setVisibility(View.VISIBLE);
            if (activity.restoreMenu) {
                RelativeLayout container = ((PanelDialog) activity.currentWindow).container;
                MenuBarManager menuBar = activity.menuBarManager;
                if (menuBar.autoReset)
                    menuBar.pending = false;
                menuBar.startStatusBar(activity.orientationHelper.rotation, container);
            }
        } else if (activity.currentWindow instanceof ClientPopupWindow) {
            View view_top = (View) ((ClientPopupWindow) activity.currentWindow).getContentView().getParent();
            if (view_top != null) {
                view_top.setVisibility(View.VISIBLE);
            }
        }
        // Wakes one thread waiting on this runnable's own monitor, which run holds as a
        // synchronized method. It is reached for every window type, including none.
        notify();
    }
}
