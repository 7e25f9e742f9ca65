/*
 * On click, sets the shared cancel-biometric flag and starts the regular authentication process
 * for the BiometricLogin screen. It then finishes that screen and dismisses its security dialog.
 */
package app.flow;

import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.LoginController;

public final class BiometricConfirmClickListener implements View.OnClickListener {

    public final BiometricLogin login;

    public BiometricConfirmClickListener(final BiometricLogin login) {
        this.login = login;
    }

    @Override
    public final void onClick(View view) {
        // The flag is set before the authentication process starts, so it is already in place when
        // that call runs.
        NuboParams.getInstance().cancelBiometric = true;
        LoginController.getInstance().nuboAuthProcess(login);
        login.finish();
        login.securityDialog.dismiss();
    }
}
