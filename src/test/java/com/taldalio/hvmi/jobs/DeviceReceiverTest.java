package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * HOME and RECENT forwarded to the remote side: the device's DEVICE broadcast with the HOME category reaches
 * DeviceReceiver (from the manifest), which sends the gateway command 20 with the process of the top window; with
 * RECENT it sends command 18. While the session is in the background the broadcast is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceReceiverTest {
    private static final int RECENT = 18, HOME = 20;
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void homeAndRecentReachTheGateway() {
        Host host = Activation.launch(mgmt);
        Session.start(host, mgmt, gateway);

        device(host, "com.taldalio.category.HOME");
        List<GatewayStandIn.Record> home = await(host, HOME, 1);
        assertEquals(GatewayStandIn.SCENE_PROCESS, home.get(0).intAt(0));
        assertEquals(4, home.get(0).data.length);

        device(host, "com.taldalio.category.RECENT");
        List<GatewayStandIn.Record> recent = await(host, RECENT, 1);
        assertEquals("no short parameter, no arguments", 0, recent.get(0).data.length);

        // HOME while the session is in the background (its connection still open for a while) is not sent
        host.toBackground();
        device(host, "com.taldalio.category.HOME");
        host.run(1000);
        assertTrue("the connection stays open for a short absence", gateway.connected());
        assertEquals(1, gateway.records(HOME).size());
    }

    /** The device sends its DEVICE broadcast with the category to the app. */
    private static void device(Host host, String category) {
        host.app.sendBroadcast(new Intent("com.taldalio.intent.action.DEVICE").addCategory(category)
                .setPackage(host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<GatewayStandIn.Record> await(Host host, int cmd, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (gateway.records(cmd).size() < count && System.currentTimeMillis() < end) {
            host.run(50);
        }
        List<GatewayStandIn.Record> found = gateway.records(cmd);
        assertEquals("records of command " + cmd, count, found.size());
        return found;
    }
}
