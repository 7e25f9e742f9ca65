/*
 * Waits five seconds and then hides the menu items of the MenuBarManager it was given; the
 * one-second ticks do nothing.
 */
package app.ui;

import android.os.CountDownTimer;

import com.taldalio.util.Log;

public final class AutoHideTimer extends CountDownTimer
{
    public final MenuBarManager menu;

    public AutoHideTimer(MenuBarManager menu) {
        super(5000L, 1000L);
        this.menu = menu;
    }

    @Override
    public final void onFinish()
    {
        try
        {
            this.menu.hideMenuItems();
        }
        catch (Exception e)
        {
            // Caught so that a failure while hiding is only logged and never leaves the timer
            // callback.
            Log.e("vela.MenuBarManager", "Error: " + e.toString());
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {}
}
