/*
 * Hides the login menu bar's layout; INVISIBLE keeps the layout's space, unlike GONE.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.LoginMenuBar;

public final class HideMenuBarTask implements Runnable {

    public final LoginMenuBar menuBar;

    public HideMenuBarTask(final LoginMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public final void run() {
        menuBar.menuLayout.setVisibility(View.INVISIBLE);
    }
}
