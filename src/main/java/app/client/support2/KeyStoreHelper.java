package app.client.support2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.taldalio.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps the Android keystore key that binds the fingerprint prompt to a cipher. The key can only
 * be used after the user authenticated with a fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class KeyStoreHelper {

    private static final String TAG = "KeyStoreHelper";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_NAME = "fingerprint_key";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    public static KeyStoreHelper instance;

    /**
     * The cipher handed to the last fingerprint prompt.
     */
    public Cipher cipher;

    public KeyStoreHelper(Context context) {
    }

    /**
     * Returns a cipher initialized for encryption with the stored key, or null when there is no
     * usable key: none was created yet, or a change of the enrolled fingerprints invalidated it
     * (then it is deleted, so createKey makes a new one).
     */
    public Cipher createCipher() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (key == null) {
                return null;
            }
            Cipher result = Cipher.getInstance(TRANSFORMATION);
            try {
                result.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException e) {
                Log.w(TAG, "createCipher: key invalidated, deleting it");
                keyStore.deleteEntry(KEY_NAME);
                return null;
            }
            return result;
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "createCipher failed", e);
            return null;
        }
    }

    /**
     * Creates (or replaces) the AES key; it requires fingerprint authentication for every use.
     */
    public void createKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "createKey failed", e);
        }
    }
}
