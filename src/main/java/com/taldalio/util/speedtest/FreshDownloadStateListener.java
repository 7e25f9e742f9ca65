/*
 * Sets the view's animationState to 1 when the animation starts and to 2 when it ends. A cancelled
 * animation also reports its end, so it lands on 2 as well.
 */
package com.taldalio.util.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The type Fresh download view state listener.
 */
public final class FreshDownloadStateListener extends AnimatorListenerAdapter {
    public final FreshDownloadView view;

    public FreshDownloadStateListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.animationState = 1;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.animationState = 2;
    }
}
