/*
 * Applies lastWindowVisible to the current window. True makes a PanelDialog's decor view visible,
 * brings its content forward and, with restoreMenu set, restarts the status bar; false sets the
 * same view GONE. For a popup, the content view itself is toggled, not its parent. Either way,
 * updateVisibility runs and then all waiters on the window's monitor are woken.
 */
package app.client.support;

import android.view.View;
import android.widget.RelativeLayout;

import app.ui.MenuBarManager;
import app.lorsatra.ClientPopupWindow;
import app.lorsatra.PanelDialog;
import com.taldalio.client.NuboClientActivity;

public final class ShowMenuRunnable implements Runnable {

    public final NuboClientActivity activity;

    public ShowMenuRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void run() {
        if (activity.lastWindowVisible) {
            // Anything that is not a PanelDialog is cast to ClientPopupWindow, so currentWindow
            // must be one of the two.
            if (activity.currentWindow instanceof PanelDialog) {
                ((PanelDialog) activity.currentWindow).getWindow().getDecorView().setVisibility(View.VISIBLE);
                ((PanelDialog) activity.currentWindow).content.bringToFront();

                if (activity.restoreMenu) {
                    RelativeLayout container = ((PanelDialog) activity.currentWindow).container;
                    MenuBarManager menuBar = activity.menuBarManager;
                    // Clearing pending only when autoReset is set matches
                    // AddMenuToWindowRunnable's start sequence.
                    if (menuBar.autoReset)
                        menuBar.pending = false;
                    menuBar.startStatusBar(activity.orientationHelper.rotation, container);
                }
            } else {
                ((ClientPopupWindow) activity.currentWindow).getContentView().setVisibility(View.VISIBLE);
            }
            activity.currentWindow.updateVisibility(activity.focusWindow);
            // Waiters wake only after the view change and updateVisibility have both run.
            synchronized (activity.currentWindow) {
                activity.currentWindow.notifyAll();
            }
        } else {
            if (activity.currentWindow instanceof PanelDialog) {
                ((PanelDialog) activity.currentWindow).getWindow().getDecorView().setVisibility(View.GONE);
            } else {
                ((ClientPopupWindow) activity.currentWindow).getContentView().setVisibility(View.GONE);
            }
            activity.currentWindow.updateVisibility(activity.focusWindow);
            synchronized (activity.currentWindow) {
                activity.currentWindow.notifyAll();
            }
        }
    }
}
