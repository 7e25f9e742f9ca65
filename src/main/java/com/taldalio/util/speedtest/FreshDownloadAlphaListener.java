/*
 * Copies each animator frame's float value into the view's alphaValue and invalidates the view so
 * the next draw uses it. The animator must yield Float values, or the cast throws.
 */
package com.taldalio.util.speedtest;

import android.animation.ValueAnimator;

/**
 * The type Fresh download view alpha listener.
 */
public final class FreshDownloadAlphaListener implements ValueAnimator.AnimatorUpdateListener {
    public final FreshDownloadView view;

    public FreshDownloadAlphaListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.view.alphaValue = (float) valueAnimator.getAnimatedValue();
        view.invalidate();
    }
}
