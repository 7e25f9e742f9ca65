/*
 * Keeps the view's animating flag true from animation start until the animation ends or is
 * cancelled, so the view can tell whether the animation is running.
 */
package com.taldalio.util.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The type Fresh download view flag listener.
 */
public final class FreshDownloadFlagListener extends AnimatorListenerAdapter {
    public final FreshDownloadView view;

    public FreshDownloadFlagListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        view.animating = false;
    }
}
