/*
 * Enlarges the touch area of expandedView by giving touchDelegateView a TouchDelegate over the
 * view's hit rectangle, grown on each side. The hit rectangle is in parent coordinates, so
 * touchDelegateView should be that parent and run should come after layout.
 */
package app.client.support;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public final class TouchDelegateExpander implements Runnable {
    public final View expandedView;
    public final int topExtension;
    public final int bottomExtension;
    public final int leftExtension;
    public final int rightExtension;
    public final View touchDelegateView;

    public TouchDelegateExpander(View expandedView, int topExtension, int bottomExtension, int leftExtension, int rightExtension, View touchDelegateView) {
        this.expandedView = expandedView;
        this.topExtension = topExtension;
        this.bottomExtension = bottomExtension;
        this.leftExtension = leftExtension;
        this.rightExtension = rightExtension;
        this.touchDelegateView = touchDelegateView;
    }

    @Override
    public final void run() {
        Rect rect = new Rect();
        expandedView.getHitRect(rect);
        // Each edge moves out by its own extension.
        rect.top -= Math.max(0, topExtension);
        int usedPadding = bottomExtension;
        rect.bottom += Math.max(0, usedPadding);
        rect.left -= Math.max(0, leftExtension);
        usedPadding = rightExtension;
        rect.right += Math.max(0, usedPadding);
        TouchDelegate delegate = new TouchDelegate(rect, expandedView);
        // A view holds one TouchDelegate, so this replaces any delegate already set on
        // touchDelegateView.
        touchDelegateView.setTouchDelegate(delegate);
    }
}
