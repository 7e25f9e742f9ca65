package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Leaving the session closes the gateway connection after 5 s, and coming back opens it again with a new login of
 * the same session, which shows the scene again. Coming back within the 5 s keeps the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final GatewayStandIn gateway = new GatewayStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        gateway.start(0);
        Session.setUp(mgmt, gateway);
    }

    @After
    public void tearDown() {
        gateway.stop();
        mgmt.stop();
    }

    @Test
    public void pauseClosesAndResumeReopensTheConnection() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        host.toBackground();
        host.run(2000);
        host.toForeground();
        host.run(5000);
        assertTrue("a short absence keeps the connection", gateway.connected());
        assertEquals(1, gateway.logins().size());

        host.toBackground();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.connected() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue("the connection is closed in the background", !gateway.connected());
        host.run(1000);
        assertEquals("no reconnect in the background", 1, gateway.logins().size());

        host.toForeground();
        Session.awaitShown(host, session);
        assertEquals(2, gateway.logins().size());
        assertEquals(gateway.logins().get(0).sessionId, gateway.logins().get(1).sessionId);
    }
}
