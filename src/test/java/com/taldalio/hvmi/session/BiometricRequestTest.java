package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The remote app asks for a biometric check (command 135). This device's key store makes no EC signing key, so the
 * check can't start: the client answers with command 137, step 6 (error), code 1, and the remote app stops waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricRequestTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void failedCheckIsAnswered() throws IOException {
        Host host = Activation.launch(mgmt);
        Session.start(host, mgmt, gateway);

        gateway.send(GatewayStandIn.SCENE_PROCESS, 135,
                new GatewayStandIn.Payload().i(0).i(0).str("{\"title\":\"Sign in to Mail\"}"));
        long end = System.currentTimeMillis() + 5000;
        while (gateway.records(137).isEmpty() && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertEquals(1, gateway.records(137).size());
        DataInputStream reply = gateway.records(137).get(0).in();
        assertEquals("step: error", 6, reply.readInt());
        assertEquals(1, reply.readInt());
    }
}
