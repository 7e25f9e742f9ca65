package app.client.support;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Enlarges expandedView's hit area on its parent; each negative amount is treated as zero.
 */
public final class TouchDelegateExpander implements Runnable {
    public final View expandedView;
    public final int leftPadding;
    public final int bottomPadding;
    public final int leftExtension;
    public final int rightExtension;
    public final View touchDelegateView;

    public TouchDelegateExpander(View expandedView, int leftPadding, int bottomPadding, int leftExtension, int rightExtension, View touchDelegateView) {
        this.expandedView = expandedView;
        this.leftPadding = leftPadding;
        this.bottomPadding = bottomPadding;
        this.leftExtension = leftExtension;
        this.rightExtension = rightExtension;
        this.touchDelegateView = touchDelegateView;
    }

    @Override
    public final void run() {
        Rect rect = new Rect();
        expandedView.getHitRect(rect);
        // leftPadding widens the top edge, not the left.
        rect.top -= Math.max(0, leftPadding);
        int usedPadding = bottomPadding;
        rect.bottom += Math.max(0, usedPadding);
        rect.left -= Math.max(0, leftExtension);
        usedPadding = rightExtension;
        rect.right += Math.max(0, usedPadding);
        // Only one TouchDelegate per view is kept, so this replaces any earlier one.
        TouchDelegate delegate = new TouchDelegate(rect, expandedView);
        touchDelegateView.setTouchDelegate(delegate);
    }
}
