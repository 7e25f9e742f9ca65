/*
 * Maps each animation frame's value onto the bar: progress is max times the animated value,
 * truncated to an int, so 0.5 with max 120 gives 60. The animator must emit Float values, or the
 * cast fails.
 */
package app.ui;

import android.animation.ValueAnimator;

import com.taldalio.ui.GoalProgressBar;

public final class ProgressAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final GoalProgressBar bar;
    public final int             max;

    public ProgressAnimatorListener(GoalProgressBar bar, int max) {
        this.bar = bar;
        this.max = max;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float val = ((Float) animation.getAnimatedValue()).floatValue();
        this.bar.setProgress((int) (((float) this.max) * val), false);
    }
}
