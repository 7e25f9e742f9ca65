package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * The user has a session on another device: the session start offers to close it (ActiveSession); cancel goes back
 * to the login, and closing the other sessions lets the session start.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveSessionTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSCODE = "135792";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, PASSCODE);
        mgmt.startOtherSession(EMAIL);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void sessionOnAnotherDeviceIsClosedBeforeTheSessionStarts() {
        Host host = Activation.launch(mgmt);
        EnterPasscode enter = (EnterPasscode) Activation.activateByEmail(host, mgmt, EMAIL);
        Login.passcode(enter, PASSCODE);
        ActiveSession active = host.waitFor(ActiveSession.class, 10000);

        Login.tap(active, R.id.cancelBtn);
        enter = Login.next(host, EnterPasscode.class, enter, 5000);
        Login.passcode(enter, PASSCODE);
        active = host.waitFor(ActiveSession.class, 10000);

        Login.tap(active, R.id.closeSessBtn);
        host.waitFor(NuboClientActivity.class, 10000);
        assertNotNull(mgmt.lastRequest("/closeOtherSessions"));
        host.run(1500);
        assertTrue(host.current() instanceof NuboClientActivity);
    }
}
