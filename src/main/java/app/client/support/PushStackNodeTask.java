package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

/**
 * Pushes the active window onto currentStack with arguments that depend on the window type, then
 * notifies any thread waiting on this task.
 */
public final class PushStackNodeTask implements Runnable {

    public final NuboClientActivity activity;
    public PushStackNodeTask(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final synchronized void run() {
        try {
            // Popups carry anchor and position values and a top offset; the other types pass null
            // positions and -1 as offset.
            if (activity.stackType == WindowType.POPUPWINDOW.value) {
                activity.currentStack
                        .pushWindow(activity, activity.activeMediaId, activity.activeProcessId, activity.activeWindowId, activity.stackType, activity.popupAnchorX, activity.popupX
                                , activity.popupY, null, activity.stackWidth, activity.stackHeight, activity.popupOffset, 0, activity.stackTop, 0);
            } else if (activity.stackType == WindowType.ACTIVITY.value) {
                activity.currentStack.pushWindow(activity, activity.activeMediaId, activity.activeProcessId, activity.activeWindowId, activity.stackType,
                        null, null, null,
                         null, activity.stackWidth, activity.stackHeight,
                        -1, activity.stackLeft, 0, activity.stackFlags);
            } else {
                // Any type other than popup or activity also passes orientationCode.
                activity.currentStack.pushWindow(activity, activity.activeMediaId, activity.activeProcessId, activity.activeWindowId, activity.stackType,
                         null, null, null, activity.orientationCode,
                        activity.stackWidth, activity.stackHeight, -1, activity.stackLeft,
                        0, activity.stackFlags);
            }
        } catch (Exception e) {
            Log.e("nubo.NuboClientActivity", "Exception in mPushStackNode runnable. " + e.toString(), e);
            e.printStackTrace();
        }
        this.notify();
    }
}
