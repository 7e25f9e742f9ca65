package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.MainActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.DeviceBiometricPrompt;
import com.taldalio.hvmi.run.DeviceKeyStore;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.BiometricLogin;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import stubs.server.MgmtStandIn;

/**
 * Biometric login (client auth type 2, biometric) on a device with a fingerprint and a key store: the first login
 * makes a key and a token that the management server registers (a finger that is not enrolled only shows retry);
 * when the app is started again, the finger unlocks the same token and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBiometricPrompt.class)
public class BiometricLoginTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setAuth(EMAIL, 2, 0, 6, 1, 0, "none");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void firstLoginEnrolsAndTheNextOneUnlocksTheSameToken() {
        Host host = Activation.launch(mgmt);
        BiometricLogin login = (BiometricLogin) Activation.activateByEmail(host, mgmt, EMAIL);
        waitForPrompt(host);
        DeviceBiometricPrompt.touch(false);
        host.run(300);
        assertTrue(Login.shown(login, R.id.fingerprint_retry));
        DeviceBiometricPrompt.touch(true);
        NuboClientActivity session = host.waitFor(NuboClientActivity.class, 10000);
        String token = mgmt.lastRequest("/checkBiometric").get("token");

        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Login.next(host, BiometricLogin.class, login, 10000);
        waitForPrompt(host);
        DeviceBiometricPrompt.touch(true);
        Login.next(host, NuboClientActivity.class, session, 10000);
        assertEquals(token, mgmt.lastRequest("/checkBiometric").get("token"));
    }

    private static void waitForPrompt(Host host) {
        for (int i = 0; i < 40 && !DeviceBiometricPrompt.prompting(); i++) {
            host.run(100);
        }
    }
}
