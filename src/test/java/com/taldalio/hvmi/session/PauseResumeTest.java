package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Leaving the session closes the gateway connection after 5 s, and coming back opens it again with a new login of
 * the same session, which shows the scene again. Coming back within the 5 s keeps the connection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseResumeTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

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

        Session.paintBox(host, session, gateway, 0xFF000000); // over the old connection: the box turns black
        host.toBackground();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.connected() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue("the connection is closed in the background", !gateway.connected());
        host.run(3000); // past the 2 s after which a dropped connection logs in again
        assertEquals("no reconnect in the background", 1, gateway.logins().size());

        host.toForeground();
        Session.awaitBox(host, session, GatewayStandIn.BOX_COLOR); // only the new connection's scene draws it red again
        assertEquals(2, gateway.logins().size());
        assertEquals(gateway.logins().get(0).sessionId, gateway.logins().get(1).sessionId);
    }
}
