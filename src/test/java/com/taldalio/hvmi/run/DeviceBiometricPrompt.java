package com.taldalio.hvmi.run;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's fingerprint sensor behind the system biometric prompt (a Robolectric shadow; use it with
 * {@code @Config(shadows = DeviceBiometricPrompt.class)} and ShadowBiometricManager.setCanAuthenticate(true)).
 * Unlike Robolectric's own ShadowBiometricPrompt it keeps the CryptoObject the app gave the prompt and hands it
 * back on success, as a device does, so the app's cipher unlocked by the finger can be used.
 */
@Implements(BiometricPrompt.class)
public class DeviceBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        DeviceBiometricPrompt.crypto = crypto;
        DeviceBiometricPrompt.executor = executor;
        DeviceBiometricPrompt.callback = callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** Whether a prompt is waiting for a finger. */
    public static boolean prompting() {
        return callback != null;
    }

    /** A finger on the sensor: an enrolled one ends the prompt with success, another one fails once. */
    public static void touch(boolean enrolledFinger) {
        final BiometricPrompt.AuthenticationCallback to = callback;
        if (to == null) {
            throw new AssertionError("no biometric prompt is shown");
        }
        if (enrolledFinger) {
            callback = null;
            final BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, 2 /* AUTHENTICATION_RESULT_TYPE_BIOMETRIC */));
            executor.execute(() -> to.onAuthenticationSucceeded(result));
        } else {
            executor.execute(to::onAuthenticationFailed);
        }
    }
}
