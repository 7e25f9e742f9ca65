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

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * A command id the client doesn't know makes it drop the connection (it can't read past an unknown payload) and
 * connect again. Command 117, known but not supported, is only logged and the connection stays.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownCommandTest {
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
    public void unknownCommandDropsAndReconnects() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        gateway.sendValue(GatewayStandIn.SCENE_PROCESS, 117, 0);
        gateway.sendAlive();
        host.run(1000);
        assertEquals("117 keeps the connection", 1, gateway.logins().size());

        gateway.sendUnknownCommand();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.logins().size() < 2 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertEquals(2, gateway.logins().size());
        Session.awaitShown(host, session);
        assertEquals(303, session.activeCameraCount);
    }
}
