/*
 * On click, flags biometric login as cancelled in the shared parameters, starts the regular
 * authentication process for the BiometricLogin screen and then finishes that screen; no dialog is
 * touched.
 */
package app.flow;

import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.LoginController;

public final class BiometricLoginClickListener implements View.OnClickListener {

    public final BiometricLogin login;

    public BiometricLoginClickListener(final BiometricLogin login) {
        this.login = login;
    }

    @Override
    public final void onClick(final View v) {
        NuboParams.getInstance().cancelBiometric = true;
        LoginController.getInstance().nuboAuthProcess(login);
        login.finish();
    }
}
