/*
 * Opens SettingsActivity from the login menu bar. It hides the menu and removes any pending
 * menuBarListener callback so that callback does not run once the menu is gone, then starts the
 * activity.
 */
package app.flow;

import android.content.Intent;
import android.view.View;

import com.taldalio.login.LoginMenuBar;
import com.taldalio.login.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {

    public final LoginMenuBar menuBar;

    public SettingsClickListener(final LoginMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public final void onClick(View view) {
        menuBar.menuLayout.setVisibility(View.INVISIBLE);
        menuBar.handler.removeCallbacks(menuBar.menuBarListener);
        Intent intent = new Intent();
        intent.setClass(menuBar.context, SettingsActivity.class);
        // A non-Activity context needs a new task to start an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuBar.context.startActivity(intent);
    }
}
