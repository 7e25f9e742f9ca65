/*
 * Handles taps on the menu's home, recent-apps and about buttons, and ignores every tap while the
 * owner is not showing. Each branch runs only when the owner has a NuboClientActivity and hides
 * the menu items first. It then either sends a command over the activity's connection or opens
 * SettingsActivity.
 */
package app.ui;

import android.view.View;

import app.client.support2.GeneralUtils;
import app.render.OutputStreamManager;
import app.lorsatra.PopupWindowHost;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;
import com.taldalio.util.Log;

public final class MenuClickListener
        implements View.OnClickListener
{
    public final MenuBarManager owner;

    public MenuClickListener(MenuBarManager menuBarManager)
    {
        this.owner = menuBarManager;
    }

    @Override
    public final void onClick(View view)
    {
        if (!owner.isShowing) {
            return;
        }

        int id = view.getId();
        if (id == R.id.button_home) {
            if (owner.nuboActivity != null) {
                owner.hideMenuItems();
                NuboClientActivity activity = owner.nuboActivity;
                activity.prepareHomeKey();
                PopupWindowHost host = activity.findWindowHost(activity.getFocusedWindowId());
                // -1 is sent when there is no focused window host; otherwise the host's window id
                // goes with the key.
                int windowId = -1;
                if (host != null) {
                    windowId = host.getWndId();
                }
                // Send the home key for the focused window
                synchronized (activity) {
                    // The connection is read and used while the activity's lock is held, so no
                    // other code that synchronizes on the activity can run between the null check
                    // and sendCmd.
                    OutputStreamManager streamMgr = activity.connection;
                    if (streamMgr == null) {
                        Log.e("vela.Debugger",
                                "NuboClientActivity::dispatchKeyEvent. error: mNuboOutputStreamMgr is null");
                    } else {
                        // Command 20 carries the focused window id; the recent-apps branch sends
                        // command 18 with -1000 instead.
                        streamMgr.sendCmd((byte) 20, windowId);
                    }
                }
            }
        } else if (id == R.id.recent_apps_btn) {
            if (owner.nuboActivity != null) {
                owner.hideMenuItems();
                Log.i("vela.NuboClientActivity", "openRecentApps");
                OutputStreamManager streamMgr = owner.nuboActivity.connection;
                // Unlike the home branch, this one skips a null connection silently and takes no
                // lock.
                if (streamMgr != null) {
                    streamMgr.sendCmd((byte) 18, -1000);
                }
            }
        } else if (id == R.id.about_btn) {
            if (owner.nuboActivity != null) {
                owner.hideMenuItems();
                Log.i("vela.NuboClientActivity", "Open settings");
                GeneralUtils.launchActivity(owner.nuboActivity, SettingsActivity.class, null, false);
            }
        }
    }
}
