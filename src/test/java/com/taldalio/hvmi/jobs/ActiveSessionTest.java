package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.hvmi.run.Session;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayStandIn;
import stubs.server.GatewayStandIn.Payload;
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
    private final GatewayStandIn gateway = new GatewayStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        gateway.start(0);
        mgmt.setGateway(gateway.host(), gateway.port());
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, PASSCODE);
        mgmt.startOtherSession(EMAIL);
    }

    @After
    public void tearDown() {
        gateway.stop();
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
        NuboClientActivity session = host.waitFor(NuboClientActivity.class, 10000);
        assertNotNull(mgmt.lastRequest("/closeOtherSessions"));
        host.run(1500);
        assertTrue(host.current() instanceof NuboClientActivity);

        // the gateway closes the session's window (CLOSE_WINDOW, 118): its task leaves the z-order bookkeeping
        Session.awaitShown(host, session);
        assertTrue(session.taskWindows.containsKey(GatewayStandIn.SCENE_TASK));
        gateway.send(GatewayStandIn.SCENE_PROCESS, 118, new Payload().i(GatewayStandIn.SCENE_WINDOW));
        for (int i = 0; i < 100 && Session.shownWindows() > 0; i++) {
            host.run(50);
        }
        assertFalse(session.taskWindows.containsKey(GatewayStandIn.SCENE_TASK));
    }
}
