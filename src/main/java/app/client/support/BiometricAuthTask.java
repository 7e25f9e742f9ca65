/*
 * Runnable that carries the arguments of one biometric request and, when run, passes them to the
 * shared BiometricAuthenticator, with the activity used as the context.
 */
package app.client.support;

import android.os.Bundle;

import com.taldalio.client.NuboClientActivity;

public final class BiometricAuthTask implements Runnable {
    public final NuboClientActivity activity;
    public final int publicKeyHash;
    public final int timestamp;
    public final Bundle promptBundle;

    public BiometricAuthTask(NuboClientActivity activity, int publicKeyHash, int timestamp, Bundle promptBundle) {
        this.activity = activity;
        this.publicKeyHash = publicKeyHash;
        this.timestamp = timestamp;
        this.promptBundle = promptBundle;
    }

    @Override
    public final void run() {
        // The shared authenticator is created on first use and then reused, so promptArgs and
        // publicKeyInfo from an earlier request stay on it until the next request overwrites them.
        if (BiometricAuthenticator.instance == null) {
            BiometricAuthenticator.instance = new BiometricAuthenticator();
        }
        BiometricAuthenticator.instance.authenticate(publicKeyHash, timestamp, promptBundle, activity);
    }
}
