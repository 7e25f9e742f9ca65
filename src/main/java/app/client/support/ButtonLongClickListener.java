/*
 * Handles long presses on the activity's navigation buttons. Menu and home send a command through
 * the activity's connection when one exists, and search and recent apps open the network test
 * dialog. Every branch returns true, which consumes the long press so no click follows.
 */
package app.client.support;

import android.view.View;

import app.render.OutputStreamManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;

public final class ButtonLongClickListener implements View.OnLongClickListener {
    public final NuboClientActivity activity;

    public ButtonLongClickListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View button) {
        OutputStreamManager connection;
        int id = button.getId();
        // A search long-press disables socketTestButton, then falls through to the network test dialog.
        if (id == R.id.button_search) {
            activity.socketTestButton.setEnabled(false);
        } else if (id == R.id.button_menu) {
            connection = activity.connection;
            // With a null connection the press is still consumed but nothing is sent.
            if (connection != null) {
                connection.sendCmd((byte) -1, -1000);
            }
            return true;
        } else if (id == R.id.button_home) {
            connection = activity.connection;
            if (connection != null) {
                connection.sendCmd((byte) 18, -1000);
            }
            return true;
        } else if (id != R.id.recent_apps_btn) {
            return true;
        }
        activity.showNetworkTestDialog();
        return true;
    }
}
