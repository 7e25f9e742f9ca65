/*
 * Click handler that restarts biometric authentication on the BiometricLogin screen it holds, each
 * time its view is clicked.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.BiometricLogin;

public final class BiometricClickListener implements View.OnClickListener {

    public final BiometricLogin login;

    public BiometricClickListener(final BiometricLogin login) {
        this.login = login;
    }

    @Override
    public final void onClick(final View v) {
        login.startAuthentication();
    }
}
