/*
 * Holds one AES key and uses it to encrypt and decrypt strings. Failure is reported as null before
 * setup and as an empty string after it. refreshKeys looks for the key in the key store held in
 * keyStore, first as a stored secret key and then as a key stored in shared preferences that it
 * decrypts with an RSA private key; it then checks the key with a trial encrypt. generateKey,
 * setKeyFromString and initLegacyKey set the key directly instead. legacyKey chooses the padding
 * name that encrypt and decryptWithIv use. The keyStore, initialized and secureRandom fields are
 * never assigned in this class, so callers must set them.
 */
package com.taldalio.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigResolver {

    /**
     * Read by refreshKeys for both key lookups and for the delete; nothing in this class assigns
     * or loads it.
     */
    public KeyStore keyStore = null;
    /**
     * The active key. When it is null, encrypt and legacyDecode return "" and decryptWithIv fails
     * inside Cipher.init, which also gives "".
     */
    public SecretKey aesKey = null;
    public boolean initialized = false;
    /**
     * True when the key was built from raw bytes (the shared preferences or a seed), which selects
     * the PKCS5Padding name. False selects PKCS7Padding, the only padding that generateKey allows
     * for key store keys.
     */
    public boolean legacyKey = false;
    /**
     * Passed to KeyGenerator.init in generateKey; never assigned in this class.
     */
    public SecureRandom secureRandom;

    /**
     * The output is Base64, with the DEFAULT flags, of the IV followed by the CBC ciphertext;
     * decryptWithIv reads it back by taking one cipher block as the IV. Example: a 10-byte input
     * pads to one 16-byte block, so 16 IV bytes plus 16 ciphertext bytes give 32 bytes, which
     * encode to 44 Base64 characters plus any line break the DEFAULT flag adds.
     */
    public final String encrypt(String inputText) {
        String encryptedString = null;
        if (!initialized) {
            return encryptedString;
        }

        // From here any failure yields "" rather than null, so callers can tell a failed call
        // apart from an uninitialized resolver.
        encryptedString = "";
        try {
            if (aesKey != null) {

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                // The padding name must match what the key allows: key store keys from generateKey
                // are limited to PKCS7, while keys built from raw bytes are used with the PKCS5
                // name.
                Cipher dataCipher = Cipher.getInstance(legacyKey ? "AES/CBC/PKCS5Padding" : "AES/CBC/PKCS7Padding");
                // No IV is passed, so the cipher makes a fresh one for each call, and it has to be
                // stored with the output to allow decryption.
                dataCipher.init(Cipher.ENCRYPT_MODE, aesKey);

                //The initialization vector for encryption
                byte[] iv = dataCipher.getIV();

                //First write the initialization vector as is to the beginning of the output
                outStream.write(iv);

                //Cipher output stream
                CipherOutputStream cipherOutStream = new CipherOutputStream(outStream, dataCipher);
                // The bytes come from the platform default charset, which new String in the
                // decrypt methods also uses, so both sides depend on the same default.
                cipherOutStream.write(inputText.getBytes());

                cipherOutStream.flush();
                // close runs doFinal, which writes the last padded block; reading outStream before
                // this would lose that block.
                cipherOutStream.close();

                byte[] result = outStream.toByteArray();
                encryptedString = Base64.encodeToString(result, Base64.DEFAULT);
            }

        } catch (Exception e) {
            Log.e(TAG, "Encrypt exception", e);
            encryptedString = "";
        }

        return encryptedString;
    }

    /**
     * Reverses encrypt (Base64 of IV + ciphertext). Null and "" results follow the same rules as
     * encrypt.
     */
    public final String decrypt(String encryptedString) {
        return decryptWithIv(encryptedString);
    }

    /**
     * Reads values stored by the older scheme, which wrote the ciphertext with no IV (plain "AES").
     * Null and "" results follow the same rules as encrypt.
     */
    public final String legacyDecode(String encryptedString) {
        String decryptedString = null;
        if (!initialized) {
            return decryptedString;
        }

        decryptedString = "";
        try {
            if (aesKey != null) {
                // The bare "AES" name leaves mode and padding to the provider's defaults and takes
                // no IV, so the whole decoded input is treated as ciphertext.
                Cipher dataCipher = Cipher.getInstance("AES");
                dataCipher.init(Cipher.DECRYPT_MODE, aesKey);

                byte[] decodedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
                byte[] result = dataCipher.doFinal(decodedBytes);
                decryptedString = new String(result);
            }

        } catch (Exception e) {
            Log.e(TAG, "Decrypt exception", e);
            decryptedString = "";
        }
        return decryptedString;
    }

    /**
     * Splits the Base64-decoded bytes into one cipher block of IV (16 bytes for AES) and the rest
     * as ciphertext, then decrypts. Returns null before initialization. Returns "" on bad Base64,
     * input shorter than a block, a null key or a padding failure. Example: 32 decoded bytes give
     * a 16-byte IV and one 16-byte ciphertext block.
     */
    public final String decryptWithIv(String encryptedString) {
        String decryptedString = null;
        if (!initialized) {
            return decryptedString;
        }

        try {
            // decode the base64 coded message
            byte[] decodedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            InputStream attachment = new ByteArrayInputStream(decodedBytes);

            Cipher dataCipher = Cipher.getInstance(
                    legacyKey ? "AES/CBC/PKCS5Padding" : "AES/CBC/PKCS7Padding");
            // The IV length equals the block size, the same length that getIV produced in encrypt.
            int ivBlockSize = dataCipher.getBlockSize();

            //Read the initialization vector from the beginning of the input
            byte[] iv = new byte[ivBlockSize];
            int bytesRead = 0;
            //Fill the byte array
            while (bytesRead < ivBlockSize) {
                int chunk = attachment.read(iv, bytesRead, (ivBlockSize - bytesRead));
                if (chunk == -1) {
                    throw new IOException("Too few bytes for IV in input stream");
                }
                bytesRead += chunk;
            }

            IvParameterSpec ivParams = new IvParameterSpec(iv);

            // Activate the cipher for decryption
            dataCipher.init(Cipher.DECRYPT_MODE, aesKey, ivParams);

            // perform the decryption
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while ((len = attachment.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
            } catch (IOException ex) {
                Log.e("nubo.Encryption", "Decrypt exception", ex);
            }
            // doFinal checks and strips the padding, so a wrong key or IV most often fails here
            // and ends as "".
            byte[] decryptedBytes = dataCipher.doFinal(baos.toByteArray());
            decryptedString = new String(decryptedBytes);

        } catch (Exception e) {
            Log.e(TAG, "Decrypt exception", e);
            decryptedString = "";
        }
        return decryptedString;
    }

    /**
     * Picks a key in this order: the key store secret key, then a key from shared preferences
     * decrypted with the key store RSA private key. The fallback runs only while aesKey is still
     * null, so a key set earlier is kept. The trial encrypt at the end needs initialized to be
     * true. Otherwise encrypt returns null, TextUtils.isEmpty counts that as failure, and the key
     * is dropped.
     */
    public final void refreshKeys() {
        // Get the AES encryption key from the keystore
        try {
            // getEntry is called with no protection parameter; a missing alias gives null and
            // leaves the fallback below to run.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(AES_KEY, null);
            if (secretKeyEntry != null) {
                aesKey = secretKeyEntry.getSecretKey();
                // Reset here so that encrypt uses the PKCS7 name this key store key was generated
                // for.
                legacyKey = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while getting AES encryption key from keystore", e);
        }

        // Fall back to the AES key stored encrypted with the old key pair
        if (aesKey == null) {
            try {
                KeyStore.PrivateKeyEntry dataKeyPriEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_STORE_NAME, null);
                if (dataKeyPriEntry == null) {
                    Log.i(TAG, "Private key not found in keystore");
                } else {
                    SharedPreferences preferences = ClientApp.getAppContext().getSharedPreferences("login_details", Context.MODE_PRIVATE);
                    // The stored value is the RSA-encrypted AES key, written as Base64.
                    String keyString = preferences.getString(KEY_REFERENCE, "");

                    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsaCipher.init(Cipher.DECRYPT_MODE, dataKeyPriEntry.getPrivateKey());
                    byte[] encryptedKey = Base64.decode(keyString, Base64.DEFAULT);
                    byte[] key = rsaCipher.doFinal(encryptedKey);
                    aesKey = new SecretKeySpec(key, 0, key.length, "AES");
                    // A key built from raw bytes makes encrypt and decryptWithIv use the PKCS5
                    // name.
                    legacyKey = true;

                    Log.e(TAG, "Loaded AES encryption key using the old way!");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error while getting encryption key", e);
            }
        }

        if (aesKey != null) {
            String testString = "TESTSTRING";
            String encryptedTestString = encrypt(testString);
            if (TextUtils.isEmpty(encryptedTestString)) {
                Log.i(TAG, "refreshKeys. old secretKey is not valid. Creating new one");
                // With aesKey null again, encrypt returns "" until a new key is set.
                aesKey = null;
                try {
                    keyStore.deleteEntry(KEY_STORE_NAME);
                } catch (KeyStoreException e) {
                    Log.e(TAG, "Error deleting existing key", e);
                }
            }
        }
    }

    /**
     * Creates an AES key inside the Android key store under the alias that refreshKeys reads
     * first. The key is limited to CBC with PKCS7 padding and becomes the active key. Provider and
     * parameter errors go to the caller instead of being logged.
     */
    public final void generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                AES_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();
        keyGenerator.init(keySpec, this.secureRandom);
        aesKey = keyGenerator.generateKey();
        legacyKey = false;
        Log.e(TAG, "Generated new AES encryption key!");
    }

    /**
     * Decodes the Base64 string and fits it to exactly 32 bytes, cutting longer input and
     * zero-padding shorter input. Example: 20 decoded bytes become those 20 bytes followed by 12
     * zero bytes. legacyKey is left as it was, so the caller chooses the padding name.
     */
    public final void setKeyFromString(String keyString) {
        // The key is given as a base64 string
        byte[] keyStringBytes = Base64.decode(keyString, Base64.DEFAULT);
        // Truncate or zero-pad the decoded bytes to a 256 bit key
        byte[] key = new byte[256/8];
        if (keyStringBytes.length > 256/8) {
            key = Arrays.copyOf(keyStringBytes, 256/8);
        } else {
            for (int i = 0; i < keyStringBytes.length; ++i) {
                key[i] = keyStringBytes[i];
            }
            for (int i = keyStringBytes.length; i < (256/8); ++i) {
                key[i] = 0;
            }
        }

        aesKey = new SecretKeySpec(key, 0, key.length, "AES");
    }

    /**
     * Fallback key when no key store key can be had: the key is derived from the seed (its bytes,
     * truncated or zero-padded to 256 bits as in setKeyFromString).
     */
    public final void initLegacyKey(String seed) {
        if (seed == null) {
            seed = "";
        }
        // The seed is Base64-encoded only so that setKeyFromString can decode it again; the key
        // bytes are the seed's bytes in the default charset.
        setKeyFromString(Base64.encodeToString(seed.getBytes(), Base64.NO_WRAP));
        legacyKey = true;
    }

    /**
     * Alias of the key store AES key, read by refreshKeys and created by generateKey.
     */
    private static final String AES_KEY = "NuboEncryptedKey";
    /**
     * Alias of the RSA private key that decrypts the AES key stored in shared preferences.
     */
    private static final String KEY_STORE_NAME = "NuboKeyPair1";
    /**
     * Preference key of the stored AES key; it has the same text as AES_KEY but belongs to a
     * separate namespace.
     */
    private static final String KEY_REFERENCE = "NuboEncryptedKey";
    private static final String TAG = "nubo.Encryption";

    public static ConfigResolver instance = null;

    /**
     * Returns the shared instance and creates it on the first call; the public instance field can
     * also be replaced directly.
     */
    public static ConfigResolver getInstance() {
        if (instance == null) {
            instance = new ConfigResolver();
        }
        return instance;
    }

}
