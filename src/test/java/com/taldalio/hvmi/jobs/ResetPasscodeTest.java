package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.ForgotPasscode;
import com.taldalio.login.R;
import com.taldalio.login.ResetPasscodePending;
import com.taldalio.login.SelectPasscode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * Forgot passcode: a reset that is asked for and then cancelled on the pending screen leaves the old passcode;
 * asked for again and approved through the mailed link, it lets the user choose a new passcode.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasscodeTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, "135792");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void cancelledResetKeepsThePasscodeAndAnApprovedOneLetsTheUserChooseAnew() {
        Host host = Activation.launch(mgmt);
        EnterPasscode enter = (EnterPasscode) Activation.activateByEmail(host, mgmt, EMAIL);

        ResetPasscodePending pending = askForReset(host, enter);
        Login.tap(pending, R.id.resetPasscodeCancelBtnBtn);
        enter = Login.next(host, EnterPasscode.class, enter, 5000);
        assertEquals("2", mgmt.lastRequest("/resetPasscode").get("action"));

        askForReset(host, enter);
        mgmt.approveReset(EMAIL);
        SelectPasscode select = host.waitFor(SelectPasscode.class, 5000);
        Login.passcode(select, "246813");
        Login.passcode(select, "246813");
        host.waitFor(NuboClientActivity.class, 10000);
        assertEquals("246813", mgmt.lastRequest("/setPasscode").get("passcode"));
    }

    private static ResetPasscodePending askForReset(Host host, EnterPasscode enter) {
        Login.tap(enter, R.id.forgetPassCode);
        ForgotPasscode forgot = host.waitFor(ForgotPasscode.class, 5000);
        Login.tap(forgot, R.id.fpButtonOK);
        return host.waitFor(ResetPasscodePending.class, 5000);
    }
}
