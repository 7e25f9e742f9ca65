package app.client.support2;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.taldalio.client.NuboClientActivity;

/**
 * A popup of zero width and full height that resizes with the soft keyboard, so the keyboard
 * height is the screen height below its visible frame. The height goes to the listener as the
 * keyboard listeners report it (keyboardHeight) and wakes a thread waiting on keyboardLock.
 * The callers show it at 0,0 on parentView and dismiss it after clearing the listener.
 */
public final class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Activity activity;
    public final View parentView;
    public final View popupView;
    public NuboClientActivity listener;

    public KeyboardHeightProvider(Activity activity, View parentView) {
        super(activity);
        this.activity = activity;
        this.parentView = parentView;
        popupView = new View(activity);
        setContentView(popupView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final NuboClientActivity target = listener;
        if (target == null) {
            return;
        }
        final Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        final Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        final int keyboardHeight = screenSize.y - rect.bottom;
        // As in GlobalLayoutKeyboardListener, a change of up to a fifth of the screen is a
        // decoration, not a keyboard.
        if (keyboardHeight > screenSize.y / 5) {
            target.keyboardHeight = keyboardHeight;
            synchronized (NuboClientActivity.keyboardLock) {
                if (target.keyboardWaiting) {
                    NuboClientActivity.keyboardLock.notifyAll();
                }
            }
        }
    }
}
