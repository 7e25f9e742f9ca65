/*
 * Layout listener registered by AddViewRunnable that takes the container, fullscreen flag and
 * activity from it. It measures the keyboard as the root height minus the visible-frame height.
 * Once that tops a fifth of the root height, it stores the value and notifies keyboardLock
 * waiters.
 */
package app.client.support;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.taldalio.client.NuboClientActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AddViewRunnable outer;
    public int retryCount;

    public KeyboardLayoutListener(AddViewRunnable outer) {
        this.outer = outer;
        retryCount = 0;
    }

    @Override
    public void onGlobalLayout() {
        // With watchKeyboard clear, every pass measures.
        if (outer.watchKeyboard && (retryCount< 2)) {
            // skip the first layout passes before measuring
            retryCount++;
            return;
        }
        Rect r = new Rect();
        outer.container.getWindowVisibleDisplayFrame(r);
        int screenHeight = outer.container.getRootView().getHeight();
        int keypadHeight = screenHeight - (r.bottom - r.top);
        // Example: a root of 1800 with a frame height of 1000 gives 800, which is over 360, so it
        // counts.
        if (keypadHeight > screenHeight / 5) { // 0.2 ratio
            // The height is stored in keyboardHeight.
            outer.activity.keyboardHeight = keypadHeight;
            synchronized (NuboClientActivity.keyboardLock) {
                if (outer.activity.keyboardWaiting)
                    NuboClientActivity.keyboardLock.notifyAll();
            }
        }
    }
}
