/*
 * Estimates the soft keyboard's height on each layout pass as the root-view height minus the
 * container's visible frame height. Once that exceeds a fifth of the root height, it stores the
 * value on the activity and wakes keyboardLock waiters if the activity is waiting.
 */
package app.client.support;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.taldalio.client.NuboClientActivity;

public final class GlobalLayoutKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NuboClientActivity activity;
    public final boolean watchKeyboard;
    public final LinearLayout container;
    /**
     * Counts skipped layout passes; it only matters when watchKeyboard is set.
     */
    public int retryCount;

    public GlobalLayoutKeyboardListener(NuboClientActivity activity, boolean fullscreen, ContainerLayout container) {
        this.activity = activity;
        watchKeyboard = fullscreen;
        this.container = container;
        retryCount = 0;
    }

    @Override
    public void onGlobalLayout() {
        // With watchKeyboard set, the passes with retryCount 0 and 1 only count; the third pass is
        // the first to measure.
        if (watchKeyboard && (retryCount < 2)) {
            // skip the first layout passes before measuring
            retryCount++;
            return;
        }
        Rect r = new Rect();
        container.getWindowVisibleDisplayFrame(r);
        int screenHeight = container.getRootView().getHeight();
        // Example: a root of 2000 with a frame spanning 0 to 1200 gives 800, which is above 2000 /
        // 5 = 400, so it is stored; a 100 px gap is ignored.
        int keypadHeight = screenHeight - (r.bottom - r.top);
        if (keypadHeight > screenHeight / 5) { // 0.2 ratio
            // The measured keyboard height is stored in keyboardHeight.
            activity.keyboardHeight = keypadHeight;
            synchronized (NuboClientActivity.keyboardLock) {
                if (activity.keyboardWaiting)
                    NuboClientActivity.keyboardLock.notifyAll();
            }
        }
    }
}
