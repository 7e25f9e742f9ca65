/*
 * Writes each animator frame's float value into the view's offsetValue and invalidates the view to
 * redraw. The animator must yield Float values.
 */
package com.taldalio.util.speedtest;

import android.animation.ValueAnimator;

/**
 * The type Fresh download view offset listener.
 */
public final class FreshDownloadOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    public final FreshDownloadView view;

    public FreshDownloadOffsetListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.view.offsetValue = (float) valueAnimator.getAnimatedValue();
        view.invalidate();
    }
}
