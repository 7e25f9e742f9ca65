package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The gateway connection is lost: the client connects again with a new login of the same session and the scene
 * shows again. A login the gateway refuses once with a retryable code (-1) is simply retried.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionLossTest {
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
    public void lostConnectionIsRenewed() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        gateway.setLoginCode(-1);
        gateway.dropConnection();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.logins().size() < 2 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        gateway.setLoginCode(0);
        Session.awaitShown(host, session);

        assertEquals(3, gateway.logins().size());
        assertEquals(gateway.logins().get(0).sessionId, gateway.logins().get(2).sessionId);
        assertEquals(GatewayStandIn.BOX_COLOR, Session.windowBitmap(session, GatewayStandIn.SCENE_WINDOW).getPixel(70, 50));
        assertEquals("the old window is gone", 1, Session.shownWindows());
    }
}
