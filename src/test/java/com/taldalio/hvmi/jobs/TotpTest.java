package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.OTPForm;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * One-time password by TOTP (client auth type 2, OTP): OTPForm registers a new seed with the management server,
 * a wrong code is refused with the attempts left, and the code computed from the registered seed logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class TotpTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setAuth(EMAIL, 2, 0, 6, 2, 0, "none");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void seedIsRegisteredAndItsCodeLogsIn() {
        Host host = Activation.launch(mgmt);
        OTPForm form = (OTPForm) Activation.activateByEmail(host, mgmt, EMAIL);
        host.run(1000);
        String seed = mgmt.otpSeed(EMAIL);
        assertNotNull(seed);

        Login.type(form, R.id.otpValue, "12345");
        Login.tap(form, R.id.otpButton);
        host.run(1000);
        assertEquals("Wrong code (attempt 1)", Login.text(form, R.id.otpError));

        Login.type(form, R.id.otpValue, MgmtStandIn.totp(seed, System.currentTimeMillis()));
        Login.tap(form, R.id.otpButton);
        host.waitFor(NuboClientActivity.class, 10000);
    }
}
