/*
 * Toggles the login menu bar on click. A hidden or gone menu is shown and its auto-hide runnable
 * is rescheduled for 5000 ms; a visible menu is hidden and the pending runnable is removed.
 */
package app.flow;

import android.view.View;
import android.widget.LinearLayout;

import com.taldalio.login.LoginMenuBar;

public final class MenuBarClickListener implements View.OnClickListener {

    public final LoginMenuBar menuBar;

    public MenuBarClickListener(final LoginMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void onClick(final View view) {
        if (menuBar.menuLayout.getVisibility() == LinearLayout.INVISIBLE ||
                menuBar.menuLayout.getVisibility() == LinearLayout.GONE) {
            menuBar.menuLayout.setVisibility(LinearLayout.VISIBLE);
            // Removing before posting leaves only one pending auto-hide, so opening the menu again
            // restarts the 5 second timer.
            menuBar.handler.removeCallbacks(menuBar.menuBarListener);
            menuBar.handler.postDelayed(menuBar.menuBarListener, 5000);
        } else {
            menuBar.menuLayout.setVisibility(LinearLayout.INVISIBLE);
            menuBar.handler.removeCallbacks(menuBar.menuBarListener);
        }

    }

}
