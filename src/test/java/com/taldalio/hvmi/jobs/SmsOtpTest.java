package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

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
 * One-time password by SMS (client auth type 2, OTP): OTPForm has the code sent, shows its timeout, and after too
 * many wrong codes shows the security dialog, whose OK has a new code sent; the new code logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsOtpTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", "+1 555 0100");
        mgmt.setAuth(EMAIL, 2, 0, 6, 2, 1, "none");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void tooManyWrongCodesAskForANewCodeWhichLogsIn() {
        Host host = Activation.launch(mgmt);
        OTPForm form = (OTPForm) Activation.activateByEmail(host, mgmt, EMAIL);
        host.run(1000);
        String first = mgmt.lastSmsCode(EMAIL);
        assertTrue(Login.text(form, R.id.otpTimeOutMsg).startsWith("The code expires in"));

        for (int i = 0; i < 3; i++) {
            Login.type(form, R.id.otpValue, "12345");
            Login.tap(form, R.id.otpButton);
            host.run(1000);
        }
        Dialog security = form.popDialog;
        assertTrue(security.isShowing());
        security.findViewById(R.id.okDialogBtn).performClick();
        assertFalse(security.isShowing());
        host.run(1000);
        String second = mgmt.lastSmsCode(EMAIL);
        assertNotEquals(first, second);

        Login.type(form, R.id.otpValue, second);
        Login.tap(form, R.id.otpButton);
        host.waitFor(NuboClientActivity.class, 10000);
        assertEquals(second, mgmt.lastRequest("/checkOtpAuth").get("OTPCode"));
    }
}
