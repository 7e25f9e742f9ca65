/*
 * Signs short-lived ES256 JSON Web Tokens with an EC private key kept in the Android key store,
 * and creates that key pair on demand. getPublicKey deletes any key under the alias and creates a
 * new P-256 pair. It keeps the private key in memory and returns the public key as PEM, cached in
 * privateKeyPEM. sign loads the private key from the key store when none is held and returns
 * "none" when there is no key or signing fails. Both methods share privateKey, so a key made by
 * getPublicKey is used by later sign calls without a key store lookup.
 */
package com.taldalio.api;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.taldalio.util.Log;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

public final class RequestSigner {
    /**
     * The token carries the serial as subject, a fixed issuer, an issue time and an expiry one
     * hour later (60 * 60 * 1000 = 3,600,000 ms). Failure returns the string "none", not null, so
     * callers have to compare against that text.
     */
    public final String sign(String serial) {
        loadPrivateKey();
        if (privateKey == null) {
            Log.e(TAG, "signJwt: No private key found");
            return "none";
        }
        try {
            String jwt = Jwts.builder()
                    .setHeaderParam("typ", "JWT")
                    .setHeaderParam("alg", "ES256")
                    .setHeaderParam("kid", "mobile_key")
                    .setExpiration(new Date(System.currentTimeMillis() + 60 * 60 * 1000))
                    .setIssuer("nubo_android_client")
                    .setIssuedAt(new Date())
                    .setSubject(serial)
                    .signWith(SignatureAlgorithm.ES256, privateKey)
                    .compact();
            Log.e(TAG, "signJwt. jwt created");
            return jwt;
        } catch (Exception exception) {
            Log.e(TAG, "signJwt exception", exception);
        }
        return "none";
    }

    /**
     * Looks in the key store only when no key is held yet, so once the field is set it is reused.
     * A missing entry or an error leaves privateKey null, and sign then returns "none".
     */
    private void loadPrivateKey() {
        if (privateKey == null) {
            try {
                KeyStore keyStore1 = KeyStore.getInstance("AndroidKeyStore");
                keyStore1.load(null);
                KeyStore.PrivateKeyEntry privateKeyEntry =
                        (KeyStore.PrivateKeyEntry) keyStore1.getEntry("NuboClientAuth", null);
                if (privateKeyEntry == null) {
                    Log.e(TAG, "loadPrivateKey: No private key found");
                    return;
                }
                privateKey = privateKeyEntry.getPrivateKey();
            } catch (Exception e) {
                Log.e(TAG, "loadPrivateKey. Error ", e);
            }
        }
        return;
    }

    /**
     * Holds the public key PEM text that getPublicKey builds; once it is non-null, later calls
     * return it without making a new pair.
     */
    public String privateKeyPEM = null;
    public PrivateKey privateKey = null;

    /**
     * The first call in an instance deletes the key under the alias and generates a new pair, so
     * tokens signed with the old key can no longer be matched to it. The delete happens before the
     * version check, so even on Android older than O the old key is removed, and the call returns
     * null. Any error also returns null.
     */
    public final String getPublicKey() {
        if (privateKeyPEM == null) {
            try {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry("NuboClientAuth");
                } catch (Exception e) {
                    Log.e(TAG, "createKeyPair: Error deleting old key", e);
                }
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    Log.e(TAG, "createKeyPair: Android version too old");
                    return privateKeyPEM;
                }
                KeyStore nullKeyStore = KeyStore.getInstance("PKCS12");
                nullKeyStore.load(null, null);

                KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                // secp256r1 is the P-256 curve that ES256 signatures use.
                ECGenParameterSpec ecNistP256 = new ECGenParameterSpec("secp256r1");
                gen.initialize(
                        new KeyGenParameterSpec.Builder("NuboClientAuth",
                                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                .setAlgorithmParameterSpec(ecNistP256)
                                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
                                        KeyProperties.DIGEST_SHA512)
                                .setUserAuthenticationRequired(false)
                                .setKeySize(256)
                                .build());
                KeyPair keyPair = gen.generateKeyPair();
                privateKey = keyPair.getPrivate();
                PublicKey publicKey = keyPair.getPublic();
                // The public key's encoding is already X.509 SubjectPublicKeyInfo. It is written
                // as one unbroken Base64 line between the PEM markers, because the basic encoder
                // adds no line breaks.
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
                String publicKeyPEM = "-----BEGIN PUBLIC KEY-----\n";
                publicKeyPEM = publicKeyPEM + Base64.getEncoder().encodeToString(x509EncodedKeySpec.getEncoded());
                publicKeyPEM = publicKeyPEM + "\n-----END PUBLIC KEY-----\n";
                privateKeyPEM = publicKeyPEM;

            } catch (Exception e) {
                Log.e(TAG, "createKeyPair. Error: ", e);
            }
        }
        return privateKeyPEM;
    }

    public static RequestSigner instance = null;

    /**
     * Created on first call.
     */
    public static synchronized RequestSigner getInstance() {
        if (instance == null) {
            instance = new RequestSigner();
        }
        return instance;
    }

    private static final String TAG = "ClientAuth";
}
