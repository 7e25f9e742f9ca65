/*
 * Sets the panel's scrolling flag to true only while the user drags the list with a finger, and
 * back to false when the list is idle or flinging; scroll position updates are ignored.
 */
package app.ui;

import android.widget.AbsListView;

/**
 * Keeps track of whether the list is being scrolled by touch.
 */
public final class ScrollStateListener implements AbsListView.OnScrollListener
{
    public final NotificationPanel panel;

    public ScrollStateListener(final NotificationPanel panel)
    {
        super();
        this.panel = panel;
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
    {}

    @Override
    public final void onScrollStateChanged(final AbsListView abslistview, final int scrollState)
    {
        panel.scrolling = !(scrollState != SCROLL_STATE_TOUCH_SCROLL);
    }
}
