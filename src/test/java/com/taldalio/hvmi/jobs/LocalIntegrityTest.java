package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboOnTaskCompleteListener;
import com.taldalio.app.LocalIntegrity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.DeviceKeyStore;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.SelectPasscode;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

/**
 * The local integrity token, as a host app joins it: its lifecycle listener's beforeValidate runs
 * LocalIntegrity.runIntegrityCheck and returns true, so each validation waits for the check. The device parts
 * Robolectric lacks are given here: the APK file (two classes*.dex entries) at the package's sourceDir, the
 * package's signing certificate, and the key store (DeviceKeyStore; it makes no EC keys, so the software key is used).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalIntegrityTest {
    private static final String EMAIL = "ann@example.com";
    private static final byte[] CERT = "the host's signing certificate".getBytes(StandardCharsets.UTF_8);
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private PackageInfo pkg;

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        File apk = tmp.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"classes.dex", "classes2.dex"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("dex of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pkg.applicationInfo.sourceDir = apk.getPath();
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void theTokenVerifiesWithItsJwkAndGoesWithTheNextValidation() throws Exception {
        Host host = Activation.launch(mgmt);
        // The host app's listener (MainActivity, whose beforeValidate returns false, set itself in onCreate).
        ClientApp.getInstance().setLifecycleListener(new NuboLifecycleListener() {
            @Override
            public boolean beforeValidate(NuboOnTaskCompleteListener uiCallback) {
                LocalIntegrity.runIntegrityCheck(app, uiCallback);
                return true;
            }

            @Override public void onVirtualAppExit() { }
            @Override public void onNuboStart() { }
            @Override public void onNuboStop() { }
        });

        // No signing certificate yet: the check fails, still calls back (the link screen's validation is sent,
        // as a plain GET) and sets no custom params.
        Activation.requestLink(host, EMAIL);
        for (int i = 0; i < 100 && mgmt.lastRequest("/validate") == null; i++) {
            host.run(100);
        }
        assertNotNull("validation went on after the failed check", mgmt.lastRequest("/validate"));
        assertNull(mgmt.lastRequest("/validate").get(":body"));
        assertNull(ClientApp.Params.getCustomValidateParams());

        pkg.signingInfo = new SigningInfo();
        shadowOf(pkg.signingInfo).setSignatures(new Signature[] {new Signature(CERT)});
        mgmt.approveActivation(EMAIL);
        host.waitFor(SelectPasscode.class, 15000);

        Map<String, String> validate = mgmt.lastRequest("/validate");
        assertEquals("POST", validate.get(":method"));
        JSONObject sent = new JSONObject(validate.get(":body")).getJSONObject("customParams");
        String jwt = sent.getString("localIntegrityJwt");
        assertEquals(ClientApp.Params.getCustomValidateParams().getString("localIntegrityJwt"), jwt);
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(CERT)),
                sent.getString("localIntegrityAppHash"));

        String[] parts = jwt.split("\\.");
        JSONObject header = new JSONObject(text(parts[0]));
        assertEquals("ES256", header.getString("alg"));
        assertEquals("LocalIntegrityKey", header.getString("kid"));
        java.security.Signature es256 = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
        es256.initVerify(publicKey(new JSONObject(sent.getString("localIntegrityJwk"))));
        es256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue("the signature verifies with the JWK sent", es256.verify(Base64.getUrlDecoder().decode(parts[2])));

        JSONObject claims = new JSONObject(text(parts[1]));
        assertEquals(app.getPackageName(), claims.getString("pkg"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode(),
                claims.getLong("verCode"));
        assertEquals("nubo-validate", claims.getString("aud"));
        assertEquals(121, claims.getLong("exp") - claims.getLong("iat"));
    }

    private static String text(String base64Url) {
        return new String(Base64.getUrlDecoder().decode(base64Url), StandardCharsets.UTF_8);
    }

    /** The P-256 public key of a JWK (x, y). */
    private static PublicKey publicKey(JSONObject jwk) throws Exception {
        assertEquals("P-256", jwk.getString("crv"));
        AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        ECPoint w = new ECPoint(new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("x"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("y"))));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, p256.getParameterSpec(ECParameterSpec.class)));
    }
}
