/*
 * Receives BiometricPrompt outcomes and reports them to the server with OutputStreamManager
 * command -119. Sub-code 4 carries a signature and sub-code 6 carries an error. On success, the
 * Signature from the prompt's CryptoObject signs the authenticator's publicKeyInfo bytes, and the
 * result is sent Base64-encoded together with the algorithm name. Failed attempts are only logged
 * and nothing is sent for them.
 */
package app.client.support;

import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import app.render.OutputStreamManager;
import com.taldalio.util.Log;

import java.security.Signature;
import java.security.SignatureException;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    public final BiometricAuthenticator authenticator;

    public BiometricCallback(BiometricAuthenticator authenticator){
        this.authenticator = authenticator;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Log.e("BiometricManager", "Error code: " + errorCode + ", error String: " + errString);
        // The platform error code and message are forwarded unchanged under sub-code 6.
        OutputStreamManager.getInstance().sendCmd((byte) -119, -1000,  6, errorCode, errString);
        super.onAuthenticationError(errorCode, errString);
    }

    @Override
    public final void onAuthenticationFailed() {
        Log.i("BiometricManager", "onAuthenticationFailed");
        super.onAuthenticationFailed();
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Log.i("BiometricManager", "onAuthenticationSucceeded");
        super.onAuthenticationSucceeded(result);

        // Both the CryptoObject and its Signature must be present. If either is missing, sub-code
        // 6 is sent with code 1 and no signing is attempted.
        if (result.getCryptoObject() != null && result.getCryptoObject().getSignature() != null) {
            try {
                Signature signature = result.getCryptoObject().getSignature();
                // Only the bytes of publicKeyInfo are signed, encoded by String.getBytes with the
                // platform default charset.
                signature.update(authenticator.publicKeyInfo.getBytes());
                byte[] signedNonceBytes = signature.sign();
                String signedNonceBase64 = Base64.encodeToString(signedNonceBytes, Base64.DEFAULT);
                OutputStreamManager.getInstance()
                        .sendCmd((byte) -119, -1000, 4, "SHA256withECDSA", signedNonceBase64);
            } catch (SignatureException ex) {
                // A signing failure is reported as sub-code 6 with code 1 and the exception
                // message, which may be null.
                Log.e("BiometricManager", "Signature error", ex);
                String errMsg = ex.getMessage();
                OutputStreamManager.getInstance()
                        .sendCmd((byte) -119, -1000, 6, 1, errMsg);
            }
        } else {
            OutputStreamManager.getInstance()
                    .sendCmd((byte) -119, -1000, 6, 1, "Signature not found");
            Log.e("BiometricManager", "Null getCryptoObject or signature");
        }
    }
}
