/*
 * Adds an input container to the window manager, hooks a keyboard-measuring layout listener to it,
 * and then opens the soft keyboard for it. The container is removed again before run returns.
 * Measured heights arrive through the listener, which writes keyboardHeight and notifies
 * keyboardLock while keyboardWaiting is set.
 */
package app.client.support;

import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class AddViewRunnable implements Runnable {

    public final LinearLayout container;
    public final NuboClientActivity activity;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * Chooses restartInput over a forced keyboard toggle, and makes the listener skip its first
     * two layout passes.
     */
    public final boolean watchKeyboard;

    public AddViewRunnable(NuboClientActivity activity,
                            InputLinearLayout container,
                            WindowManager.LayoutParams layoutParams,
                            boolean fullscreen) {
        this.activity = activity;
        this.container = container;
        this.layoutParams = layoutParams;
        watchKeyboard = fullscreen;
    }

    @Override
    public void run() {
        try {
            activity.windowManager.addView(container, layoutParams);
            try {
                ViewTreeObserver vto = container.getViewTreeObserver();
                while (!vto.isAlive());
                vto.addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Raised before the keyboard is shown, so a measurement made meanwhile notifies
            // waiters.
            activity.keyboardWaiting = true;
            if (activity.hasKeyboard) {
                // The listener notifies under this same lock, so it cannot run its check while
                // keyboardWaiting is being cleared here.
                synchronized (NuboClientActivity.keyboardLock) {
                    if (watchKeyboard)
                        activity.inputMethodManager.restartInput(container);
                    else
                        activity.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    activity.keyboardWaiting = false;
                    Log.v("nubo.NuboClientActivity", "Keyboard height = " + activity.keyboardHeight);
                }
            } else {
                // No measurement here: the height is fixed at 1 and keyboardWaiting stays true.
                activity.keyboardHeight = 1;
            }
        } finally {
            activity.windowManager.removeView(container);
        }
    }
}
