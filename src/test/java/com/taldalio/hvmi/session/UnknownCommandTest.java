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

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * A command id the client doesn't know makes it drop the connection (it can't read past an unknown payload) and
 * connect again. Command 117, known but not supported, is only logged and the connection stays.
 */
@RunWith(RobolectricTestRunner.class)
public class UnknownCommandTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void unknownCommandDropsAndReconnects() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        gateway.sendValue(GatewayStandIn.SCENE_PROCESS, 117, 0);
        host.run(3000); // past the 2 s after which a dropped connection would log in again
        assertTrue("117 keeps the connection", gateway.connected());
        assertEquals("no new login after 117", 1, gateway.logins().size());

        gateway.sendUnknownCommand();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.logins().size() < 2 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertEquals(2, gateway.logins().size());
        Session.awaitShown(host, session);
        assertEquals(303, session.lastErrorCode);
    }
}
