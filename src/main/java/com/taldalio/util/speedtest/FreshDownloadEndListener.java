/*
 * When the animation ends, sets the view's endState to 2 and invalidates the view so it redraws in
 * that state.
 */
package com.taldalio.util.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * The type Fresh download view end listener.
 */
public final class FreshDownloadEndListener extends AnimatorListenerAdapter {
    public final FreshDownloadView view;

    public FreshDownloadEndListener(FreshDownloadView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.endState = 2;
        view.invalidate();
    }
}
