/*
 * When the activity's current window is a PanelDialog, starts the menu bar's status bar inside
 * that dialog's container at the orientation helper's rotation. Any other window, or none, is only
 * logged as an error.
 */
package app.client.support;

import android.widget.RelativeLayout;

import app.ui.MenuBarManager;
import app.lorsatra.PanelDialog;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class AddMenuToWindowRunnable implements Runnable {

    public final NuboClientActivity activity;

    public AddMenuToWindowRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public synchronized void run() {
        if (activity.currentWindow != null && activity.currentWindow instanceof PanelDialog) {
            RelativeLayout container = ((PanelDialog) activity.currentWindow).container;
            MenuBarManager menuBar = activity.menuBarManager;
            // With autoReset on, pending is cleared before the start; with it off, pending keeps
            // its earlier value.
            if (menuBar.autoReset)
                menuBar.pending = false;
            menuBar.startStatusBar(activity.orientationHelper.rotation, container);
        } else {
            Log.e("nubo.NuboClientActivity", (activity.currentWindow != null) ? ("mAddMenuToWin someting else: " + activity.currentWindow.toString()) : "mAddMenuToWinm WndToDraw is null");
        }
    }
}
