package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.R;
import com.taldalio.login.SelectPasscode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** A new user chooses a passcode on SelectPasscode (its rules refuse an ascending run), types it again, and the session starts. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePasscodeTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void firstPasscodeIsChosenTwiceThenTheSessionStarts() {
        Host host = Activation.launch(mgmt);
        SelectPasscode select = (SelectPasscode) Activation.activateByEmail(host, mgmt, EMAIL);

        Login.passcode(select, "123456");
        assertTrue(Login.shown(select, R.id.spSecondLayout1));
        assertEquals(select.getString(R.string.noMatchPasscode5), Login.text(select, R.id.spWrongPasscode1));

        Login.passcode(select, "135792");
        assertEquals(select.getString(R.string.reEnterPasscode), Login.text(select, R.id.spEnterPasscode));
        Login.passcode(select, "135792");

        host.waitFor(NuboClientActivity.class, 10000);
        assertEquals("135792", mgmt.lastRequest("/setPasscode").get("passcode"));
    }
}
