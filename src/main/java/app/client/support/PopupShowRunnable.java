/*
 * Shows the keyboard height provider popup at its parent view's top-left with a transparent
 * background, but only if it is not already showing.
 */
package app.client.support;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import app.client.support2.KeyboardHeightProvider;
import com.taldalio.client.NuboClientActivity;

public final class PopupShowRunnable implements Runnable {
    public final NuboClientActivity activity;

    public PopupShowRunnable(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        KeyboardHeightProvider provider = activity.keyboardHeightProvider;
        if (!provider.isShowing()) {
            // A null window token means the parent is not attached to a window yet, so nothing is
            // shown on this run.
            if (provider.parentView.getWindowToken() != null) {
                provider.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                provider.showAtLocation(provider.parentView, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }
}
