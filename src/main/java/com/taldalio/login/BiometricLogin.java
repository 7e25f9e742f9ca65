/*
 * Gates login on a strong biometric check backed by an Android Keystore AES/CBC/PKCS7 key.
 * onCreate builds the prompt and asks BiometricManager whether strong biometrics can be used. If
 * they can, it calls startAuthentication; if not, it shows a dialog that offers security settings
 * only when nothing is enrolled. startAuthentication loads the stored IV and token, creates the
 * key when needed, and hands an encrypt-mode or decrypt-mode cipher to the prompt. The token, iv
 * and newKeyCreated fields are left on this activity, which is passed to BiometricAuthCallback,
 * and onActivityResult with request code 1 runs startAuthentication again.
 */
package com.taldalio.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.client.support2.GeneralUtils;
import app.flow.BiometricCheckTask;
import app.flow.BiometricClickListener;
import app.flow.BiometricConfirmClickListener;
import app.flow.BiometricLoginClickListener;
import app.flow.SecuritySettingsClickListener2;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;
import com.taldalio.util.NuboAppCompatActivity;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BiometricLogin extends NuboAppCompatActivity {
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.PromptInfo promptInfo;

    public Executor executor;
    public Dialog securityDialog = null;
    public Button retryButton;
    public ProgressBar progressBar;
    /**
     * Token bytes read from the biometric_token preference in startAuthentication; null when
     * nothing is stored.
     */
    public byte[] token = null;
    /**
     * IV bytes read from the biometric_iv preference; in decrypt mode they rebuild the CBC
     * parameters.
     */
    public byte[] iv = null;
    /**
     * Set to true when a key was just generated or the IV or token is missing, and this selects
     * encrypt mode over decrypt. Nothing in this class sets it back to false.
     */
    public boolean newKeyCreated = false;

    public final Handler handler = new Handler();

    public static final int NO_FLAGS = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized ClientApp the method returns before the layout is inflated, so no
        // views, prompt or executor are set.
        if(!ClientApp.isInitialized()){
            return;
        }
        setContentView(R.layout.activity_biometric_login);

        GeneralUtils.setScreenBackground(findViewById(R.id.blLayout));
        findViewById(R.id.fingerprint_cancel).setOnClickListener(new BiometricLoginClickListener(this));
        retryButton = (Button) findViewById(R.id.fingerprint_retry);
        retryButton.setOnClickListener(new BiometricClickListener(this));
        retryButton.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar)findViewById(R.id.fingerProgress);
        progressBar.setVisibility(View.INVISIBLE);

        executor = ContextCompat.getMainExecutor(this);
        // Callbacks run on the main-thread executor, so BiometricAuthCallback runs on the UI
        // thread.
        biometricPrompt = new BiometricPrompt(BiometricLogin.this, executor, new BiometricAuthCallback(this));
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometricLoginTitle))
                .setNegativeButtonText(getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();


        BiometricManager biometricManager = BiometricManager.from(BiometricLogin.this);
        // Checked against the same BIOMETRIC_STRONG class the prompt requires. Any result not
        // handled by the switch leaves both flags false, which leads to the unavailable dialog.
        int authResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        boolean isAuthAvailable = false, needToEnroll = false;

        switch (authResult) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("BiometricLogin", "App can authenticate using biometrics.");
                isAuthAvailable = true;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("BiometricLogin", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("BiometricLogin", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("BiometricLogin", "BIOMETRIC_ERROR_NONE_ENROLLED.");
                needToEnroll = true;
                break;
        }

        if(isAuthAvailable) {
            startAuthentication();
        } else {
            securityDialog = new Dialog(this);
            getWindow();
            securityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            securityDialog.setContentView(R.layout.dialog_security);
            // Because the dialog cannot be cancelled, it closes only through its buttons.
            securityDialog.setCancelable(false);
            TextView dialogText = (TextView) securityDialog.findViewById(R.id.dialogText);
            dialogText.setText(needToEnroll ? R.string.fingerConfMessage : R.string.fingerUnavailable);
            Button okBtn = (Button) securityDialog.findViewById(R.id.okDialogBtn);
            // Only the not-enrolled case keeps the OK button, which is wired to
            // SecuritySettingsClickListener2. In every other case the button is hidden and only
            // cancel remains.
            if(needToEnroll){
                okBtn.setOnClickListener(new SecuritySettingsClickListener2(this));
            } else {
                okBtn.setVisibility(View.INVISIBLE);
            }
            Button cancelBtn = (Button) securityDialog.findViewById(R.id.cancelDialogBtn);
            cancelBtn.setOnClickListener(new BiometricConfirmClickListener(this));
            securityDialog.show();
        }
    }

    private static final String ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;    // use AES Algorithm KeyGenerator
    private static final String BLOCKMODE = KeyProperties.BLOCK_MODE_CBC;     // use Cipher Block Chaining
    private static final String PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * Alias under which the key is created in and read back from AndroidKeyStore.
     */
    private static final String KEY_NAME = "NuboBiometric";

    /**
     * Must run after onCreate has built biometricPrompt and promptInfo. Any checked or runtime
     * failure inside is routed to the catch block.
     */
    public final void startAuthentication() {
        iv = NuboParams.getInstance().getEncryptedBytesPref("biometric_iv");
        token = NuboParams.getInstance().getEncryptedBytesPref("biometric_token");
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +KeyProperties.BLOCK_MODE_CBC + "/" +KeyProperties.ENCRYPTION_PADDING_PKCS7);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // If any one of key, IV or token is missing, the stored state counts as incomplete.
            if (secretKey == null || iv == null || token == null) {
                Log.e("BiometricLogin", "Need to generate new secret key");
                NuboParams params = NuboParams.getInstance();
                // When canSelectBiometricToken is false, no key is made. The stored IV and token
                // are cleared, resetBiometricFlag is set, and ForgotPasscode opens.
                if(!params.canSelectBiometricToken){
                    NuboParams.getInstance().putBytesPref("biometric_iv", null);
                    NuboParams.getInstance().putBytesPref("biometric_token", null);
                    params.resetBiometricFlag = true;
                    GeneralUtils.openScreen(this, ForgotPasscode.class);
                    return;
                }
                // Keys are generated only on API M and above, where KeyGenParameterSpec exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                            KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT);
                    builder.setBlockModes(BLOCKMODE);
                    builder.setEncryptionPaddings(PADDING);
                    // Requiring user authentication makes the key usable only through an
                    // authenticated CryptoObject, which is why the cipher goes to the prompt
                    // rather than being used directly.
                    builder.setUserAuthenticationRequired(true);

                    KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM, "AndroidKeyStore");
                    keyGenerator.init(builder.build());
                    SecretKey key = keyGenerator.generateKey();
                    Log.e("BiometricLogin", "generateSecretKey: " + Arrays.toString(key.getEncoded()));
                    KeyStore newkeyStore = KeyStore.getInstance("AndroidKeyStore");
                    newkeyStore.load(null);
                    // The key is reloaded from a fresh keystore instance under KEY_NAME instead of
                    // using the object just returned.
                    secretKey = (SecretKey) newkeyStore.getKey(KEY_NAME, null);
                    newKeyCreated = true;
                }
            }
            if(secretKey == null){
                Log.e("BiometricLogin", "Invalid secretKey");
            }
            // Even with an existing key, a missing IV or token forces encrypt mode.
            if (iv == null || token == null) {
                newKeyCreated = true;
            }
            if(newKeyCreated) {
                // In encrypt mode the cipher generates its own IV. That IV is read back and saved
                // as biometric_iv so a later run can decrypt with the same parameters.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                IvParameterSpec ivSpec = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
                byte[] newIv = ivSpec.getIV();
                Log.e("BiometricLogin", "IV: " + Arrays.toString(newIv));
                NuboParams.getInstance().putBytesPref("biometric_iv", newIv);
            } else {
                // CBC decryption needs the IV used for encryption; a different IV would garble the
                // first block.
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }
            // The prompt unlocks the cipher only after the user authenticates.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            Log.e("BiometricLogin", "Error during biometric login", e);
            Log.e("BiometricLogin", "resetBiometric");
            // Any failure, such as a keystore error, a missing key or bad IV bytes, is posted to
            // the handler as a BiometricCheckTask rather than handled inline.
            handler.post(new BiometricCheckTask(this));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is logged as fingerprint enrollment. Returning from it retries
        // authentication whatever the result code is.
        if (requestCode == 1) {
            Log.e("BiometricLogin", "onActivityResult. REQUESTCODE_FINGERPRINT_ENROLLMENT. resultCode: " + resultCode);
            startAuthentication();
        }
    }
}
