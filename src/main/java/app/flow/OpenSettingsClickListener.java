/*
 * Opens the system Settings screen for a result with request code 0. The settings button is made
 * unclickable first, so a second tap cannot launch it again.
 */
package app.flow;

import android.content.Intent;
import android.view.View;

import com.taldalio.login.WifiDisableActivity;

public final class OpenSettingsClickListener implements View.OnClickListener {

    public final WifiDisableActivity activity;

    public OpenSettingsClickListener(final WifiDisableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.mSettingsBtn.setClickable(false);
        Intent intentOpenSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        activity.startActivityForResult(intentOpenSettings, 0);
    }
}
