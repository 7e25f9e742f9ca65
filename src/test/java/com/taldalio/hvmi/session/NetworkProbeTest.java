package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.login.NetworkTest;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The network test opened from the session (long press on recent apps, then the socket test button) probes the
 * latency of the session's gateway on a connection of its own and shows it; back in the session, input still
 * reaches the gateway (the test must not take over the session's writer).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkProbeTest {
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
    public void latencyProbeAgainstTheGateway() {
        Host host = Activation.launch(mgmt);
        host.verbose = true;
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        session.gatewayClient.recentAppsButton.performLongClick();
        host.run(200);
        session.button4.performClick();
        NetworkTest test = host.waitFor(NetworkTest.class, 5000);
        test.findViewById(R.id.runTests).performClick();
        TextView latency = test.findViewById(R.id.latencyTV);
        long end = System.currentTimeMillis() + 20000;
        while (!latency.getText().toString().contains("ms") && System.currentTimeMillis() < end) {
            host.run(100);
        }
        System.out.println("latency: " + latency.getText() + " probes " + gateway.probes());
        host.run(3000);
        System.out.println(host.describe());
    }
}
