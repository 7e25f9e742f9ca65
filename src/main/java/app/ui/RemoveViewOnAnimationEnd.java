package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/* Finishes removing a dismissed view when its animation ends */
public final class RemoveViewOnAnimationEnd extends AnimatorListenerAdapter
{
    public final NotificationPanel panel;
    public final View view;
    /**
     * The list position of the dismissed item, passed through to animateDismiss.
     */
    public final int position;

    public RemoveViewOnAnimationEnd(final NotificationPanel panel, final View view, final int dismissPosition)
    {
        super();
        this.panel = panel;
        this.view = view;
        position = dismissPosition;
    }

    @Override
    public final void onAnimationEnd(final Animator a)
    {
        NotificationPanel.animateDismiss(this.panel, this.view, this.position);
    }
}
