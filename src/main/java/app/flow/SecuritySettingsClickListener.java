/*
 * Opens the system security settings from the fingerprint-missing screen. The settings button is
 * made unclickable first, so later taps on it do not start the settings screen again.
 */
package app.flow;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.taldalio.login.FingerprintMissingActivity;

public final class SecuritySettingsClickListener implements View.OnClickListener {
    public final FingerprintMissingActivity activity;

    public SecuritySettingsClickListener(FingerprintMissingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.mSettingsBtn.setClickable(false);
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        this.activity.startActivity(intent);
    }
}
