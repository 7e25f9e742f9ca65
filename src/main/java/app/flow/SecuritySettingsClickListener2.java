/*
 * Opens the system security settings from the BiometricLogin screen, makes its retry button
 * visible and dismisses its security dialog.
 */
package app.flow;

import android.content.Intent;
import android.view.View;

import com.taldalio.login.BiometricLogin;

public final class SecuritySettingsClickListener2 implements View.OnClickListener {

    public final BiometricLogin login;

    public SecuritySettingsClickListener2(final BiometricLogin login) {
        this.login = login;
    }

    @Override
    public final void onClick(final View v) {
        // startActivity does not block, so the button and dialog change while the settings screen
        // opens.
        login.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
        login.retryButton.setVisibility(View.VISIBLE);
        login.securityDialog.dismiss();
    }
}
