/*
 * Main-thread Handler that reacts to message 1 and ignores every other message code. It hides and
 * releases every window queued in activity.pendingWindows, empties that list, then restarts the
 * status bar for the highest-index visible activity or dialog window in activity.windowList. The
 * status bar step runs even when the pending list was empty.
 */
package app.client.support;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.ui.MenuBarManager;
import app.lorsatra.ClientPopupWindow;
import app.lorsatra.PanelDialog;
import app.lorsatra.PopupWindowHost;
import app.lorsatra.StackNode;
import app.lorsatra.WindowsStack;
import com.taldalio.client.NuboClientActivity;

public final class MainHandler extends Handler {
    /**
     * Handler to manage UI related activities (Run a task in main thread)
     */

    public final NuboClientActivity activity;
    public MainHandler(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                int wndId;
                int processId;
                WindowsStack stack;
                View content;
                // The lock on pendingWindows is held across both the loop and the clear, so
                // nothing can be added between processing and emptying under that lock.
                synchronized (activity.pendingWindows) {
                    for (PopupWindowHost host : activity.pendingWindows) {
                        wndId = host.getWndId();
                        processId = host.getProcessId();
                        // The stack is looked up by process id and may be null, in which case the
                        // stack release below is skipped.
                        stack = activity.windowStacks.get(processId);

                        // 2. Ocultamos la ventana
                        if (host instanceof PanelDialog) {
                            PanelDialog dialog = (PanelDialog)host;
                            // A PanelDialog that is not showing is shown first and then hidden
                            // through its decor view, so it ends up attached but invisible.
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                            content = dialog.getWindow().getDecorView();
                            content.setVisibility(View.GONE);
                        } else {
                            ClientPopupWindow popupWindow = (ClientPopupWindow)host;
                            // For popups, the parent of the content view is hidden. A null parent
                            // is skipped.
                            content = (View)popupWindow.getContentView().getParent();
                            if (content != null) {
                                content.setVisibility(View.GONE);
                            }
                        }

                        // 3. Eliminamos la ventana del stack para que no quede colgada
                        if (stack != null) {
                            StackNode stackNode = stack.findNodeByWndId(wndId);
                            if (stackNode != null) {
                                stackNode.release();
                            }
                        }
                    }
                    activity.pendingWindows.clear();
                }

                // 1. Buscamos la ventana que esté actualmente en primer plano
                PopupWindowHost visibleForegroundWindow = null;
                int i;
                PopupWindowHost window;
                // The scan runs from the last index downward, so the matching window with the
                // highest index wins.
                for(i = activity.windowList.size() - 1; i >= 0; --i) {
                    window = activity.windowList.get(i);
                    if ((window.getType() == WindowType.ACTIVITY.value || window.getType() == WindowType.DIALOG.value) && window.isVisible()) {
                        visibleForegroundWindow = window;
                        break;
                    }
                }

                // 2. Refrescamos su status bar
                if (visibleForegroundWindow != null) {
                    MenuBarManager menuBarManager = activity.menuBarManager;
                    // With autoHide on, visible is forced to false before the status bar restarts.
                    if (menuBarManager.autoHide) {
                        menuBarManager.visible = false;
                    }
                    menuBarManager.startStatusBar(activity.orientationHelper.rotation, visibleForegroundWindow.getContainer());
                }
        }

    }
}
