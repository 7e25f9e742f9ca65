/*
 * Hides the activity's current window. A PanelDialog's decor view goes GONE before
 * updateVisibility runs; a ClientPopupWindow's content parent goes GONE after it. It then wakes
 * all threads waiting on the current window's monitor.
 */
package app.client.support;

import android.view.View;

import app.lorsatra.ClientPopupWindow;
import app.lorsatra.PanelDialog;
import com.taldalio.client.NuboClientActivity;

public final class HideMenuRunnable implements Runnable {

    public final NuboClientActivity activity;

    public HideMenuRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void run() {
        if (activity.currentWindow instanceof PanelDialog) {
            ((PanelDialog) activity.currentWindow).getWindow().getDecorView().setVisibility(View.GONE);
            activity.currentWindow.updateVisibility(activity.focusWindow);
        } else if (activity.currentWindow instanceof ClientPopupWindow) {
            activity.currentWindow.updateVisibility(activity.focusWindow);
            View view_top = (View) ((ClientPopupWindow) activity.currentWindow).getContentView().getParent();
            // An unattached content view has no parent, so nothing is hidden, yet waiters are
            // still woken below.
            if (view_top != null) {
                view_top.setVisibility(View.GONE);
            }
        }
        synchronized (activity.currentWindow) {
            activity.currentWindow.notifyAll();
        }
    }
}
