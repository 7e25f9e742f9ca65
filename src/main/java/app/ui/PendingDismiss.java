package app.ui;

import android.view.View;

/**
 * This class encapsulates the dismiss of a single pending view.
 * The position is the position of the item in the list.
 * The view is the view object of the item.
 * Instances sort in descending order of position.
 */
public final class PendingDismiss implements Comparable
{
    public final int position;

    public final View view;

    public PendingDismiss(final int position, final View view)
    {
        this.position = position;
        this.view = view;
    }

    @Override
    public final int compareTo(final Object other)
    {
        return ((PendingDismiss) other).position - position;
    }
}
