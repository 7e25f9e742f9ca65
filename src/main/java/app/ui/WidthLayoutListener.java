/*
 * One-shot layout listener: once the owner's fab exists and a layout pass has run, it unregisters
 * itself and stores the fab's measured width as fabSize.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class WidthLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final MenuBarManager owner;

    public WidthLayoutListener(MenuBarManager menuBarManager)
    {
        this.owner = menuBarManager;
    }

    @Override
    public final void onGlobalLayout()
    {
        if (this.owner.fab != null)
        {
            this.owner.fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.owner.fabSize = this.owner.fab.getWidth();
        }
    }
}
