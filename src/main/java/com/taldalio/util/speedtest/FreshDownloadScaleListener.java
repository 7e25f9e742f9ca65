/*
 * Writes each animator frame's float value into the view's scaleValue and invalidates the view, so
 * the next draw picks up the new scale.
 */
package com.taldalio.util.speedtest;

import android.animation.ValueAnimator;

/**
 * The type Fresh download view scale listener.
 */
public final class FreshDownloadScaleListener implements ValueAnimator.AnimatorUpdateListener {
    public final FreshDownloadView view;

    public FreshDownloadScaleListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.view.scaleValue = (float) valueAnimator.getAnimatedValue();
        view.invalidate();
    }
}
