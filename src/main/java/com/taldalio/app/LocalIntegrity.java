/*
 * Produces a self-signed ES256 token about the running app and hands it, with its inputs, to
 * ClientApp.Params as custom validate parameters. On a worker thread, runIntegrityCheck takes a
 * signing-certificate hash from getAppHash and a dex fingerprint from getAppCRC. It hashes these
 * with the issue time, version code, a random id and the audience into a proof claim, then signs
 * the token with a P-256 key from getOrCreateKeyPair. That key sits in the Android Keystore under
 * one alias or, when the keystore cannot be used, in shared preferences, so later runs reuse it.
 * The DER helpers turn the Java signature into the raw r||s form that JWS uses, and
 * buildPublicJwkJson exports the public half as a JWK sent alongside the token.
 */
package com.taldalio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboOnTaskCompleteListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalIntegrity {
    private static final String TAG = "LocalIntegrity";
    public static final boolean INTEGRITY_ENABLED = false;
    private static final String AUDIENCE = "nubo-validate";
    /**
     * Token lifetime is 60 + 60 + 1 = 121 seconds, added to the issue time to form exp.
     */
    private static final long TOKEN_TTL_SECONDS = 60 + 60 + 1;
    /**
     * The same alias is written as kid in both the JWT header and the JWK, so the token and its
     * key can be paired.
     */
    private static final String KEY_ALIAS = "LocalIntegrityKey";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * These name the shared-preferences file and its keys for the software fallback key pair,
     * stored as Base64 of the PKCS#8 private and X.509 SubjectPublicKeyInfo public encodings.
     */
    private static final String PREFS = "local_integrity_prefs";
    private static final String PREF_SOFT_PRIV = "soft_priv_pkcs8";
    private static final String PREF_SOFT_PUB = "soft_pub_spki";
    /**
     * This is the byte length of one P-256 coordinate. It fixes r, s, x and y at 32 bytes each, so
     * the JWS signature is always 64 bytes.
     */
    private static final int ECDSA_COORD_SIZE = 32;

    /**
     * Builds a locally signed integrity token on a background thread and stores it as custom
     * validate params. The listener is always notified, whether or not the check succeeded.
     */
    public static void runIntegrityCheck(Context context, final NuboOnTaskCompleteListener listener) {
        // All work, including zip reading and key generation, runs off the caller's thread, and
        // the caller learns of completion only through the listener.
        new Thread(() -> {
            try {
                String appHash = getAppHash(context);
                long appCRC = getAppCRC(context);
                // Seconds since the epoch. The same value goes into both the proof input and the
                // iat claim, so the proof can be recomputed from the token.
                long iatSeconds = System.currentTimeMillis() / 1000L;
                long expSeconds = iatSeconds + TOKEN_TTL_SECONDS;
                // 16 random bytes give a 22-character unpadded Base64url id, used as jti and mixed
                // into the proof.
                String jti = randomId(16);
                String pkg = context.getPackageName();
                // Stays 0 if the package lookup below fails, and that 0 is then signed into the
                // token.
                int verCode = 0;
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // The cast keeps only the low 32 bits of the long version code.
                        verCode = (int) pi.getLongVersionCode();
                    } else {
                        verCode = pi.versionCode;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // Fields are joined by '|' in a fixed order, e.g.
                // hash|3735928559|1000|42|jti|nubo-validate. Any change of order or separator
                // changes the proof.
                String proofInput = appHash + "|" + appCRC + "|" + iatSeconds + "|" + verCode + "|" + jti + "|" + AUDIENCE;
                byte[] proofHash = sha256(proofInput.getBytes(StandardCharsets.UTF_8));
                String proof = base64UrlNoPad(proofHash);
                // Loading or generating the key may touch the keystore or run EC key generation,
                // which is part of why the whole check runs on this thread.
                KeyPair kp = getOrCreateKeyPair(context);
                String jwt = createJwt(kp.getPrivate(), iatSeconds, expSeconds, jti, pkg, verCode, AUDIENCE, proof);
                JSONObject jwkJson = buildPublicJwkJson(kp);
                JSONObject custom = new JSONObject();
                custom.put("mode", "local");
                custom.put("localIntegrityJwt", jwt);
                custom.put("localIntegrityAppHash", appHash);
                custom.put("localIntegrityDexCrc", appCRC);
                // buildPublicJwkJson returns null on failure; the token is still published, just
                // without the JWK.
                if (jwkJson != null) {
                    custom.put("localIntegrityJwk", jwkJson.toString());
                }
                // This is reached only when every step above succeeded. A throw anywhere earlier
                // skips it, so nothing is passed on.
                ClientApp.Params.setCustomValidateParams(custom);
            } catch (Throwable t) {
                // Catching Throwable keeps every failure, errors included, from escaping the
                // worker thread; the cause appears only in the log.
                Log.e(TAG, "runIntegrityCheck failed", t);
            } finally {
                if (listener != null) {
                    // The argument is null on both success and failure, so the listener cannot
                    // tell them apart from it.
                    listener.onTaskComplete(null);
                }
            }
        }).start();
    }

    /**
     * Writes a diagnostic dump to the log: the APK path, its modification time and, for each
     * classes*.dex entry, the uncompressed size, compressed size and CRC. The name filter matches
     * getAppCRC, so the logged CRCs are the ones fingerprinted there. Exceptions are logged and
     * swallowed.
     */
    private static void logDexFileAnalysis(Context context) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            Log.i(TAG, "=== DEX FILE ANALYSIS ===");
            Log.i(TAG, "APK path: " + appInfo.sourceDir);
            Log.i(TAG, "APK last modified: " + new java.util.Date(new java.io.File(appInfo.sourceDir).lastModified()));
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(appInfo.sourceDir)) {
                java.util.List<String> dexNames = new java.util.ArrayList<>();
                java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    java.util.zip.ZipEntry e = entries.nextElement();
                    if (e.isDirectory() || e.getName() == null) continue;
                    if (e.getName().startsWith("classes") && e.getName().endsWith(".dex")) {
                        dexNames.add(e.getName());
                    }
                }
                Log.i(TAG, "Total dex files found: " + dexNames.size());
                for (String name : dexNames) {
                    // The list holds names only, so each entry is looked up again by name to read
                    // its sizes and CRC.
                    java.util.zip.ZipEntry entry = zip.getEntry(name);
                    Log.i(TAG, String.format("Dex: %s, Size: %d, CompressedSize: %d, CRC: %d",
                            name, entry.getSize(), entry.getCompressedSize(), entry.getCrc()));
                }
            }
            Log.i(TAG, "=== END DEX ANALYSIS ===");
        } catch (Exception e) {
            Log.e(TAG, "Failed to analyze dex files", e);
        }
    }

    /** Base64 SHA-256 of the first signing certificate of this package. */
    public static String getAppHash(Context context) throws Exception {
        String packageName = context.getPackageName();
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.pm.Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the signing-info API is used: with several signers the APK content
            // signers are taken, otherwise the certificate history. In both cases index 0 is
            // hashed below.
            android.content.pm.PackageInfo pkgInfo = pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            if (pkgInfo.signingInfo == null) {
                throw new IllegalStateException("SigningInfo is null");
            }
            if (pkgInfo.signingInfo.hasMultipleSigners()) {
                sigs = pkgInfo.signingInfo.getApkContentsSigners();
            } else {
                sigs = pkgInfo.signingInfo.getSigningCertificateHistory();
            }
        } else {
            // Older releases read the signatures field filled by GET_SIGNATURES.
            android.content.pm.PackageInfo pkgInfo = pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
            sigs = pkgInfo.signatures;
        }
        if (sigs == null || sigs.length == 0) {
            throw new IllegalStateException("No signatures found");
        }
        // Only the first certificate counts, so with several signers the result depends on the
        // order the platform returns them in.
        byte[] certBytes = sigs[0].toByteArray();
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = md.digest(certBytes);
        // A 32-byte digest encodes to 44 standard Base64 characters with one '=' pad; unlike the
        // token parts, this string is not URL-safe.
        return android.util.Base64.encodeToString(hashBytes, android.util.Base64.NO_WRAP);
    }

    /**
     * Combines the zip CRCs of all classes*.dex entries (sorted by name) into a string,
     * hashes it and returns the first four hash bytes as an unsigned value.
     */
    public static long getAppCRC(Context context) throws Exception {
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(appInfo.sourceDir)) {
            java.util.List<String> dexNames = new java.util.ArrayList<>();
            java.util.List<Long> dexCrcs = new java.util.ArrayList<>();
            java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry e = entries.nextElement();
                if (e.isDirectory() || e.getName() == null) continue;
                // Matches classes.dex, classes2.dex and so on. The CRC-32 is the one stored in the
                // zip entry, so no dex data is decompressed.
                if (e.getName().startsWith("classes") && e.getName().endsWith(".dex")) {
                    dexNames.add(e.getName());
                    dexCrcs.add(Long.valueOf(e.getCrc()));
                }
            }
            // An APK with no dex entries is treated as a failure rather than fingerprinting an
            // empty string.
            if (dexNames.isEmpty()) {
                throw new IllegalStateException("No classes*.dex files found in APK");
            }
            // Sorting removes any dependence on zip entry order. String order puts classes.dex
            // before classes2.dex, and classes10.dex before classes2.dex. A name seen twice keeps
            // only its later CRC.
            java.util.TreeMap<String, Long> sortedDexMap = new java.util.TreeMap<>();
            for (int i = 0; i < dexNames.size(); i++) {
                sortedDexMap.put(dexNames.get(i), dexCrcs.get(i));
            }
            // Builds a string such as classes.dex:305419896|classes2.dex:4660|, with a trailing
            // bar after every entry.
            StringBuilder combinedCrcData = new StringBuilder();
            for (Map.Entry<String, Long> entry : sortedDexMap.entrySet()) {
                combinedCrcData.append(entry.getKey())
                        .append(":")
                        .append(entry.getValue())
                        .append("|");
            }
            byte[] crcBytes = sha256(combinedCrcData.toString().getBytes(StandardCharsets.UTF_8));
            // ByteBuffer reads big-endian, so hash bytes FF 00 00 01 give the int -16777215, which
            // toUnsignedLong turns into 4278190081. The result always lies in 0..4294967295.
            long dexCRCLong = Integer.toUnsignedLong(ByteBuffer.wrap(crcBytes).getInt());
            Log.i(TAG, "getAppCRC: Found " + dexNames.size() + " dex files");
            return dexCRCLong;
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(data);
    }

    private static String base64UrlNoPad(byte[] input) {
        return Base64.encodeToString(input, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Uses a fresh SecureRandom on each call. Output is unpadded URL-safe Base64, so n bytes give
     * ceil(4n/3) characters.
     */
    private static String randomId(int lengthBytes) {
        java.security.SecureRandom random = new java.security.SecureRandom();
        byte[] b = new byte[lengthBytes];
        random.nextBytes(b);
        return base64UrlNoPad(b);
    }

    /**
     * Returns the EC key pair from the Android Keystore, creating it if needed. If the keystore
     * cannot be used, a software key pair persisted in shared preferences is used instead.
     */
    private static KeyPair getOrCreateKeyPair(Context context) throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) {
                // Keystore entries here have no password, hence null. The public key comes from
                // the certificate the keystore keeps with the entry.
                PrivateKey privateKey = (PrivateKey) ks.getKey(KEY_ALIAS, null);
                java.security.cert.Certificate cert = ks.getCertificate(KEY_ALIAS);
                PublicKey publicKey = cert.getPublicKey();
                return new KeyPair(publicKey, privateKey);
            }
            // KeyGenParameterSpec needs API 23. On older devices this branch is skipped, and
            // control falls through to the software key below without an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
                // The P-256 key is limited to signing and verifying with SHA-256, matching the
                // ES256 alg written in the JWT header.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .build();
                kpg.initialize(spec);
                return kpg.generateKeyPair();
            }
        } catch (Throwable t) {
            // Any keystore failure, errors included, routes to the software fallback instead of
            // failing the whole check.
            Log.w(TAG, "Android Keystore unavailable, falling back to software keypair", t);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String privB64 = prefs.getString(PREF_SOFT_PRIV, null);
        String pubB64 = prefs.getString(PREF_SOFT_PUB, null);
        KeyFactory kf = KeyFactory.getInstance("EC");
        // Both halves must be present. If either is missing or fails to parse, a new pair is
        // generated and overwrites the stored one.
        if (privB64 != null && pubB64 != null) {
            try {
                byte[] privEnc = Base64.decode(privB64, Base64.NO_WRAP);
                byte[] pubEnc = Base64.decode(pubB64, Base64.NO_WRAP);
                PrivateKey priv = kf.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(privEnc));
                PublicKey pub = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(pubEnc));
                return new KeyPair(pub, priv);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to load software keypair, regenerating", t);
            }
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = kpg.generateKeyPair();
        // apply() writes asynchronously, so the new pair is returned before it is necessarily on
        // disk.
        prefs.edit()
                .putString(PREF_SOFT_PRIV, Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString(PREF_SOFT_PUB, Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP))
                .apply();
        return kp;
    }

    private static String createJwt(PrivateKey privateKey,
                                    long iat,
                                    long exp,
                                    String jti,
                                    String pkg,
                                    int verCode,
                                    String aud,
                                    String proof) throws Exception {
        // JSONException is caught only because put declares it; the values put here are plain
        // strings and numbers.
        JSONObject header = new JSONObject();
        try {
            header.put("alg", "ES256");
            header.put("typ", "JWT");
            header.put("kid", KEY_ALIAS);
        } catch (JSONException ignored) {
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("iat", iat);
            payload.put("exp", exp);
            payload.put("jti", jti);
            payload.put("pkg", pkg);
            payload.put("verCode", verCode);
            payload.put("aud", aud);
            payload.put("proof", proof);
            payload.put("mode", "local");
        } catch (JSONException ignored) {
        }
        // Compact JWS: Base64url(header) + "." + Base64url(payload) is the exact byte string that
        // is signed, and the signature is appended after a second dot.
        String headerPart = base64UrlNoPad(header.toString().getBytes(StandardCharsets.UTF_8));
        String payloadPart = base64UrlNoPad(payload.toString().getBytes(StandardCharsets.UTF_8));
        String signingInput = headerPart + "." + payloadPart;
        // The JCA signature is a DER SEQUENCE of two INTEGERs, which ES256 in JWS does not use,
        // hence the conversion to 64 raw bytes.
        byte[] derSig = signEs256(privateKey, signingInput.getBytes(StandardCharsets.UTF_8));
        byte[] joseSig = derToJose(derSig, ECDSA_COORD_SIZE);
        String sigPart = base64UrlNoPad(joseSig);
        return signingInput + "." + sigPart;
    }

    private static byte[] signEs256(PrivateKey privateKey, byte[] data) throws Exception {
        // SHA256withECDSA hashes the input itself, so callers pass the unhashed signing input.
        java.security.Signature sig = java.security.Signature.getInstance("SHA256withECDSA");
        sig.initSign(privateKey);
        sig.update(data);
        return sig.sign();
    }

    /** Converts a DER-encoded ECDSA signature (SEQUENCE of INTEGER r, s) into the fixed-size r||s form used by JWS. */
    private static byte[] derToJose(byte[] der, int coordLength) throws java.security.SignatureException {
        // 0x30 is the SEQUENCE tag. Fewer than 8 bytes cannot hold a sequence header plus two
        // one-byte INTEGERs with their tags and lengths.
        if (der.length < 8 || der[0] != 0x30) {
            throw new java.security.SignatureException("Invalid DER sequence");
        }
        int idx = 1;
        // In short form, e.g. 30 44, seqLen is 68 and idx then becomes 2, so the whole signature
        // must be exactly 70 bytes.
        int seqLen = derReadLength(der, idx);
        idx += derLengthBytes(der, idx);
        if (seqLen < 0 || seqLen + idx != der.length) {
            throw new java.security.SignatureException("Invalid DER length");
        }
        if (der[idx++] != 0x02) {
            throw new java.security.SignatureException("Expected INTEGER for R");
        }
        int rLen = derReadLength(der, idx);
        idx += derLengthBytes(der, idx);
        // A zero-length INTEGER is rejected, as is one that would run past the end of the buffer.
        if (rLen <= 0 || idx + rLen > der.length) {
            throw new java.security.SignatureException("Invalid R length");
        }
        // r may be 33 bytes with a leading 0x00 sign byte, or shorter than 32 when its top bytes
        // are zero. unsignedIntegerToFixed normalises both cases.
        byte[] r = new byte[rLen];
        System.arraycopy(der, idx, r, 0, rLen);
        idx += rLen;
        if (der[idx++] != 0x02) {
            throw new java.security.SignatureException("Expected INTEGER for S");
        }
        int sLen = derReadLength(der, idx);
        idx += derLengthBytes(der, idx);
        if (sLen <= 0 || idx + sLen > der.length) {
            throw new java.security.SignatureException("Invalid S length");
        }
        byte[] s = new byte[sLen];
        System.arraycopy(der, idx, s, 0, sLen);
        byte[] rFixed = unsignedIntegerToFixed(r, coordLength);
        byte[] sFixed = unsignedIntegerToFixed(s, coordLength);
        // Output layout: bytes 0..31 hold r and bytes 32..63 hold s, each right-aligned with
        // leading zeros.
        byte[] jose = new byte[coordLength * 2];
        System.arraycopy(rFixed, 0, jose, 0, coordLength);
        System.arraycopy(sFixed, 0, jose, coordLength, coordLength);
        return jose;
    }

    /**
     * A length byte below 0x80 is the length itself. Otherwise its low 7 bits count the big-endian
     * length bytes that follow, e.g. 81 90 gives 144. Only 1 to 4 such bytes are accepted.
     */
    private static int derReadLength(byte[] der, int idx) throws java.security.SignatureException {
        int len = der[idx] & 0xFF;
        if ((len & 0x80) == 0) {
            return len;
        }
        int numBytes = len & 0x7F;
        if (numBytes == 0 || numBytes > 4) {
            throw new java.security.SignatureException("Invalid DER length bytes");
        }
        if (idx + 1 + numBytes > der.length) {
            throw new java.security.SignatureException("DER length exceeds data");
        }
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            value = (value << 8) | (der[idx + 1 + i] & 0xFF);
        }
        return value;
    }

    /**
     * Counts how many bytes the length field at idx occupies, under the same rules as
     * derReadLength, so callers can step idx past it: 1 for 44, 2 for 81 90.
     */
    private static int derLengthBytes(byte[] der, int idx) throws java.security.SignatureException {
        int len = der[idx] & 0xFF;
        if ((len & 0x80) == 0) {
            return 1;
        }
        int numBytes = len & 0x7F;
        if (numBytes == 0 || numBytes > 4) {
            throw new java.security.SignatureException("Invalid DER length bytes");
        }
        return 1 + numBytes;
    }

    /**
     * Skips leading zero bytes but always keeps at least one, then right-aligns into length bytes.
     * For example, 33 bytes starting 00 8F give i = 1 and copy 32, while 31 bytes get one zero in
     * front. If still longer than length, the excess leading bytes are dropped.
     */
    private static byte[] unsignedIntegerToFixed(byte[] bytes, int length) throws java.security.SignatureException {
        int i = 0;
        while (i < bytes.length - 1 && bytes[i] == 0) {
            i++;
        }
        int actualLen = bytes.length - i;
        if (actualLen > length) {
            int diff = actualLen - length;
            i += diff;
            actualLen = length;
        }
        byte[] out = new byte[length];
        System.arraycopy(bytes, i, out, length - actualLen, actualLen);
        return out;
    }

    /**
     * Exports the public key as an EC JWK with 32-byte x and y. Returns null if the key is not an
     * EC key or anything throws, and the caller then leaves the JWK out.
     */
    private static JSONObject buildPublicJwkJson(KeyPair keyPair) {
        try {
            if (!(keyPair.getPublic() instanceof java.security.interfaces.ECPublicKey)) {
                return null;
            }
            java.security.interfaces.ECPublicKey epk = (java.security.interfaces.ECPublicKey) keyPair.getPublic();
            java.security.spec.ECPoint w = epk.getW();
            byte[] x = bigIntToFixed(w.getAffineX(), ECDSA_COORD_SIZE);
            byte[] y = bigIntToFixed(w.getAffineY(), ECDSA_COORD_SIZE);
            JSONObject jwk = new JSONObject();
            jwk.put("kty", "EC");
            jwk.put("crv", "P-256");
            jwk.put("x", base64UrlNoPad(x));
            jwk.put("y", base64UrlNoPad(y));
            jwk.put("kid", KEY_ALIAS);
            return jwk;
        } catch (Throwable t) {
            Log.w(TAG, "Failed to build JWK", t);
            return null;
        }
    }

    /**
     * BigInteger.toByteArray is two's complement, so a coordinate with its top bit set comes back
     * as 33 bytes starting with 00, and offset skips that byte. await counts the bytes left. If it
     * is at least length, the last length bytes are copied; otherwise they are right-aligned, e.g.
     * 31 bytes start at out[1].
     */
    private static byte[] bigIntToFixed(java.math.BigInteger bi, int length) {
        byte[] src = bi.toByteArray();
        int offset = 0;
        if (src.length > 1 && src[0] == 0) {
            offset = 1;
        }
        int await = src.length - offset;
        if (await >= length) {
            int start = offset + (await - length);
            byte[] out = new byte[length];
            System.arraycopy(src, start, out, 0, length);
            return out;
        } else {
            byte[] out = new byte[length];
            System.arraycopy(src, offset, out, length - await, await);
            return out;
        }
    }
}
