package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.GstNatives;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Audio of the session: once logged in to the gateway, the session's AudioManager opens its two audio connections
 * to the gateway host's audio port (plain TCP 50006, the connection type "TLS" of this build without SSL): one
 * listening (payload type 1) and one sending the microphone (2), each with the auth token "sessionId:email". A
 * frame of the listening connection with a negative length is refused: the client drops that connection and
 * connects again with the token. Audio is a product setting (audioSupport, off in this build); the GStreamer
 * pipelines are native and stood in by GstNatives. One test: the app keeps its state in static singletons, so a
 * JVM runs one session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GstNatives.class)
public class AudioTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final GatewayStandIn gateway = new GatewayStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        gateway.start(0);
        gateway.startAudio();
        Session.setUp(mgmt, gateway);
    }

    @After
    public void tearDown() {
        gateway.stop();
        mgmt.stop();
    }

    @Test
    public void audioConnectsWithTheSessionToken() {
        Host host = Activation.launch(mgmt);
        NuboParams.getInstance().audioSupport = true;
        NuboClientActivity session = Session.start(host, mgmt, gateway);
        String token = session.sessionId + ":" + Session.EMAIL;

        awaitAudioLogins(host, GatewayStandIn.AUDIO_DOWNSTREAM, 1);
        awaitAudioLogins(host, GatewayStandIn.AUDIO_UPSTREAM, 1);
        for (GatewayStandIn.AudioLogin login : gateway.audioLogins()) {
            assertEquals(token, login.token);
            assertTrue(login.accepted);
        }
        assertEquals(1, count(GatewayStandIn.AUDIO_UPSTREAM));

        // A broken frame on a fresh listening connection (one without frames renews itself after 4 s): the client
        // connects again at once.
        int listening = count(GatewayStandIn.AUDIO_DOWNSTREAM);
        awaitAudioLogins(host, GatewayStandIn.AUDIO_DOWNSTREAM, listening + 1);
        long sent = System.currentTimeMillis();
        assertTrue(gateway.sendAudioFrame(-5, new byte[0]) > 0);
        awaitAudioLogins(host, GatewayStandIn.AUDIO_DOWNSTREAM, listening + 2);
        assertTrue("reconnected after " + (System.currentTimeMillis() - sent) + " ms",
                System.currentTimeMillis() - sent < 3000);
        List<GatewayStandIn.AudioLogin> logins = gateway.audioLogins();
        assertEquals(token, logins.get(logins.size() - 1).token);
    }

    private int count(int payloadType) {
        int n = 0;
        for (GatewayStandIn.AudioLogin login : gateway.audioLogins()) {
            if (login.payloadType == payloadType) {
                n++;
            }
        }
        return n;
    }

    private void awaitAudioLogins(Host host, int payloadType, int atLeast) {
        long end = System.currentTimeMillis() + 10000;
        while (count(payloadType) < atLeast && System.currentTimeMillis() < end) {
            host.run(20);
        }
        assertTrue("audio logins of payload type " + payloadType + ": " + gateway.audioLogins(),
                count(payloadType) >= atLeast);
    }
}
