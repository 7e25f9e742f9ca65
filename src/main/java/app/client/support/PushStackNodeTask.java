/*
 * Pushes the window described by the activity's newWindow* fields onto activity.currentStack,
 * choosing the arguments by window type, then calls notify on this task. Because run is
 * synchronized, notify wakes a thread waiting on this task's monitor only after the push attempt
 * has finished.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class PushStackNodeTask implements Runnable {

    public final NuboClientActivity activity;
    public PushStackNodeTask(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final synchronized void run() {
        try {
            // A popup passes anchor, offsets, input mode and parent window id, with zero for both
            // z-order and flags. An activity passes null positions, -1 input mode, its z-order and
            // newWindowFlags.
            if (activity.newWindowType == WindowType.POPUPWINDOW.value) {
                activity.currentStack
                        .pushWindow(activity, activity.newWindowProcessId, activity.newWindowId, activity.newNuboWndId, activity.newWindowType, activity.newPopupAnchorX, activity.newPopupOffsetX
                                , activity.newPopupOffsetY, null, activity.newWindowWidth, activity.newWindowHeight, activity.newPopupInputMode, 0, activity.newPopupParentWndId, 0);
            } else if (activity.newWindowType == WindowType.ACTIVITY.value) {
                activity.currentStack.pushWindow(activity, activity.newWindowProcessId, activity.newWindowId, activity.newNuboWndId, activity.newWindowType,
                        null, null, null,
                         null, activity.newWindowWidth, activity.newWindowHeight,
                        -1, activity.newWindowZOrder, 0, activity.newWindowFlags);
            } else {
                // Any type other than popup or activity also passes newDialogFlags.
                activity.currentStack.pushWindow(activity, activity.newWindowProcessId, activity.newWindowId, activity.newNuboWndId, activity.newWindowType,
                         null, null, null, activity.newDialogFlags,
                        activity.newWindowWidth, activity.newWindowHeight, -1, activity.newWindowZOrder,
                        0, activity.newWindowFlags);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so notify below still runs after a failed push.
            Log.e("nubo.NuboClientActivity", "Exception in mPushStackNode runnable. " + e.toString(), e);
            e.printStackTrace();
        }
        this.notify();
    }
}
