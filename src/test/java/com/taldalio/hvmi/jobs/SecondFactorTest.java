package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertNull;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.OTPForm;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * A second factor after the passcode (getClientConf secondFactorAuthType "otp"): the accepted passcode starts
 * OTPForm (GeneralUtils.startSecondFactor), where an empty code sends nothing and the SMS code logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSCODE = "135792";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", "+1 555 0100");
        mgmt.setAuth(EMAIL, 1, 0, 6, 2, 1, "otp");
        mgmt.setPasscode(EMAIL, PASSCODE);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void passcodeIsFollowedByTheOneTimePassword() {
        Host host = Activation.launch(mgmt);
        EnterPasscode enter = (EnterPasscode) Activation.activateByEmail(host, mgmt, EMAIL);
        Login.passcode(enter, PASSCODE);
        OTPForm form = host.waitFor(OTPForm.class, 5000);
        host.run(1000);

        Login.tap(form, R.id.otpButton);
        host.run(500);
        assertNull(mgmt.lastRequest("/checkOtpAuth"));

        Login.type(form, R.id.otpValue, mgmt.lastSmsCode(EMAIL));
        Login.tap(form, R.id.otpButton);
        host.waitFor(NuboClientActivity.class, 10000);
    }
}
