/*
 * Resizes a view on every animation frame by writing the animator's current value into the height
 * of its layout params; the animator must produce Integer values, as ValueAnimator.ofInt does, or
 * the cast fails.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/* Updates the view height while the animation runs */
public final class HeightAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    public final ViewGroup.LayoutParams params;
    public final View view;

    public HeightAnimatorUpdateListener(final ViewGroup.LayoutParams lp, final View animationView)
    {
        params = lp;
        view = animationView;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator valueAnimator)
    {
        params.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        view.setLayoutParams(params);
    }
}
