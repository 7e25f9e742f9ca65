/*
 * One-shot layout listener for the menu layout. After the layout's first global pass it
 * unregisters itself, sets the owner's edgeMargin to half the menu width (a 300 px menu gives 150)
 * and repositions the menu.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class CenterLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final MenuBarManager owner;

    public CenterLayoutListener(MenuBarManager menuBarManager)
    {
        this.owner = menuBarManager;
    }

    @Override
    public final void onGlobalLayout()
    {
        if (this.owner.menuLayout != null)
        {
            this.owner.menuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.owner.edgeMargin = (this.owner.menuLayout.getWidth() / 2);
            MenuBarManager.repositionMenu(this.owner);
        }
    }
}
