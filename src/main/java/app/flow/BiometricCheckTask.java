/*
 * Clears the stored biometric IV, token and validated flag. It then either restarts biometric
 * authentication or, when a biometric token may not be selected, sets the reset flag and opens the
 * forgot-passcode screen.
 */
package app.flow;

import com.taldalio.api.NuboParams;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.ForgotPasscode;

import app.client.support2.GeneralUtils;

public final class BiometricCheckTask implements Runnable {

    public final BiometricLogin login;

    public BiometricCheckTask(final BiometricLogin login) {
        this.login = login;
    }

    @Override
    public final void run() {
        final NuboParams params = NuboParams.getInstance();
        // Both stored values are cleared before either branch runs, so neither path keeps an old
        // token or IV.
        params.putBytesPref("biometric_iv", null);

        params.putBytesPref("biometric_token", null);

        params.biometricValidated = false;
        if(!params.canSelectBiometricToken) {
            params.resetBiometricFlag = true;
            GeneralUtils.openScreen(login, ForgotPasscode.class);
            return;
        }
        login.startAuthentication();
    }
}
