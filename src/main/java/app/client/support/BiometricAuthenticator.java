/*
 * Manages a hardware-backed EC signing key stored under keyAlias and runs a biometric prompt that
 * unlocks it. authenticate loads the stored key pair and replaces it when its public key hash
 * differs from the caller's or when the key has been invalidated. It then records the URL-safe
 * public key with the timestamp in publicKeyInfo. Finally it either shows the prompt with a
 * Signature bound to the private key or reports why biometrics cannot be used. generateKeyPair
 * sends each new public key out through OutputStreamManager. promptArgs must be set before
 * showBiometricPrompt reads it, and authenticate sets it first.
 */
package app.client.support;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.render.OutputStreamManager;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

public final class BiometricAuthenticator {

    /**
     * Single alias under which the key is loaded and replaced; generating a new pair under it
     * overwrites the previous keystore entry.
     */
    public static final String keyAlias = ClientApp.packageName + "_biometric_sig";
    public String publicKeyInfo; // URL-safe base64 public key and timestamp. Format: publicKeyStr:timestamp

    /**
     * Texts for the prompt; showBiometricPrompt reads them with a default for each missing key.
     */
    public Bundle promptArgs;

    /**
     * Created lazily by BiometricAuthTask and shared across requests.
     */
    public static BiometricAuthenticator instance;

    public static KeyPair loadKeyPair() throws IOException, KeyStoreException, NoSuchAlgorithmException
            , UnrecoverableKeyException, CertificateException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Opening the AndroidKeyStore provider takes null parameters; no stream or password is
        // involved.
        keyStore.load(null);
        // A missing alias yields null, which makes authenticate generate a fresh pair.
        if (keyStore.containsAlias(keyAlias)) {
            PublicKey pubKey = keyStore.getCertificate(keyAlias).getPublicKey();
            PrivateKey prvKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            Log.e("BiometricManager", "Key store contain alias: " + keyAlias);
            return new KeyPair(pubKey, prvKey);
        } else {
            Log.e("BiometricManager", "Key store not contain alias: " + keyAlias);
            return null;
        }
    }

    public static KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
            , NoSuchProviderException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // The key is P-256, usable only for signing, and needs user authentication for each use,
        // so its private key can only sign through the CryptoObject handed to the biometric
        // prompt.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // set the flag to invalidate key when biometric data changes
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        kpg.initialize(builder.build());

        KeyPair keyPair = kpg.generateKeyPair();
        // DEFAULT uses '+' and '/', while publicKeyInfo uses URL_SAFE with '-' and '_', so the two
        // encodings of the same key differ; neither sets NO_WRAP.
        String mPublicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        // The new public key is sent before the prompt runs, so it is reported even if
        // authentication later fails or is cancelled.
        OutputStreamManager.getInstance().sendCmd((byte) -119, -1000, 3, "EC", mPublicKey);
        return keyPair;
    }

    // authentication
    public final void authenticate(int pubKeyHash, int timestamp, Bundle options, Context appContext) {
        // Any exception from key loading, generation, signing setup or the prompt is caught at the
        // end and reported through sendBiometricError, so nothing propagates to the caller's
        // thread.
        try {
            promptArgs = options;
            KeyPair keyPair = loadKeyPair();
            if (keyPair != null) { // if there is an existing key, check that it is relevant
                // The caller identifies the key it knows only by the public key's hashCode; any
                // mismatch causes a new key to replace the stored one under the same alias.
                if (keyPair.getPublic().hashCode() == pubKeyHash) {
                    Log.e("BiometricManager", "Using existing key pair!");
                } else { // discard the old one and generate a new one
                    keyPair = null;
                }
            }
            if (keyPair == null) { // if we have to generate new keys do it
                keyPair = generateKeyPair();
            }

            Signature signature = Signature.getInstance("SHA256withECDSA");
            PrivateKey privateKey = keyPair.getPrivate();
            try {
                // After a biometric enrollment change (flag set at generation on API 24 and
                // later), initSign throws KeyPermanentlyInvalidatedException; the retry uses a
                // freshly generated key, and a second failure falls to the outer catch.
                signature.initSign(privateKey);
            } catch (KeyPermanentlyInvalidatedException e) { // biometric data changed, replace the key
                keyPair = generateKeyPair();
                privateKey = keyPair.getPrivate();
                signature.initSign(privateKey);
            }

            // Built from whichever key finally initialised the signature; for timestamp 42 the
            // value is the encoded key followed by ":42".
            String publicKeyStr = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE);
            publicKeyInfo = publicKeyStr + ":" + timestamp;

            BiometricManager biometricManager = BiometricManager.from(appContext);
            // Only BIOMETRIC_STRONG is accepted, the class that can unlock a keystore key through
            // a CryptoObject.
            int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

            boolean biometricOK = false;
            boolean needToEnroll = false;
            String errorMsg;
            // Only BIOMETRIC_SUCCESS leads to the prompt; every other result, including unknown
            // codes through default, is logged and then reported with its code.
            switch (canAuth) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    biometricOK = true;
                    errorMsg = "App can authenticate using biometrics.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    errorMsg = "No biometric features available on this device.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    errorMsg = "Biometric features are currently unavailable.";
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    needToEnroll = true;
                    errorMsg = "BIOMETRIC_ERROR_NONE_ENROLLED.";
                    break;
                default:
                    errorMsg = "Cannot authenticate. error code: " + canAuth;
                    break;
            }
            Log.i("BiometricManager", "canAuth: " + canAuth + ", errorMsg: " + errorMsg +
                    ", needToEnroll: " + needToEnroll + ", biometricOK: " + biometricOK);

            if (biometricOK) {
                showBiometricPrompt(signature);
            } else {
                if (needToEnroll) { // show a dialog to guide the user to enroll a fingerprint
                    // The dialog is shown in addition to the report: the not-enrolled code is
                    // still sent after it.
                    Dialog dialog = new Dialog(appContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_security);
                    dialog.setCancelable(true);

                    ((TextView) dialog.findViewById(R.id.dialogText)).setText(R.string.fingerConfMessage);
                    Button btn = dialog.findViewById(R.id.okDialogBtn);
                    btn.setOnClickListener(new DialogDismissListener(appContext, dialog));
                    dialog.show();
                }
                // Reports the canAuthenticate code and its message with argument 6; this is
                // skipped when the prompt is shown.
                OutputStreamManager.getInstance().sendCmd((byte) -119, -1000, 6, canAuth, errorMsg);
            }
        } catch (Exception e) {
            Log.e("BiometricManager", "Error in authenticate", e);
            // The peer waits for an answer, so the failure is reported as error 1.
            NuboClientActivity.sendBiometricError(e);
        }
    }

    /**
     * Builds the prompt on NuboClientActivity.instance, not on the context given to authenticate,
     * so that instance must be set. Callbacks run through MainThreadExecutor into a
     * BiometricCallback that holds this authenticator. Wrapping the signature in a CryptoObject
     * lets a successful authentication unlock it.
     */
    public final void showBiometricPrompt(Signature signature) {
        BiometricCallback callback = new BiometricCallback(this);
        BiometricPrompt prompt = new BiometricPrompt(NuboClientActivity.instance, new MainThreadExecutor(), callback);
        // Each text falls back to a built-in default when its key is absent; the subtitle defaults
        // to empty.
        CharSequence description = promptArgs.getCharSequence("description", "Biometric authentication");
        CharSequence title = promptArgs.getCharSequence("title", "Authenticate using your biometric credential");
        CharSequence negativeText = promptArgs.getCharSequence("negative_text", "Cancel");
        CharSequence subtitle = promptArgs.getCharSequence("subtitle", "");

        Log.e("BiometricManager", "showBiometricPrompt. title: " + title + ", desc: " + description);
        // build rejects an empty negative button text, so a bundle with negative_text set to ""
        // makes this throw; when called from authenticate, that lands in its catch.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(description)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(negativeText)
                .build();
        Log.i("BiometricManager", "Show biometric prompt");
        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
    }

}
