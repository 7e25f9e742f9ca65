package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.taldalio.api.ConnectionState;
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
 * The gateway connection is lost: the client connects again with a new login of the same session and the scene
 * shows again. A login the gateway refuses once with a retryable code (-1) is simply retried. The device's own
 * network loss, as the system broadcasts it (with no network named), marks the connection state lost until the network is back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionLossTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void lostConnectionIsRenewed() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        Session.paintBox(host, session, gateway, 0xFF000000); // over the first connection: the box turns black
        gateway.setLoginCode(-1);
        gateway.dropConnection();
        long end = System.currentTimeMillis() + 10000;
        while (gateway.logins().size() < 2 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        gateway.setLoginCode(0);
        Session.awaitBox(host, session, GatewayStandIn.BOX_COLOR); // only the new connection's scene draws it red again

        assertEquals(3, gateway.logins().size());
        assertEquals(gateway.logins().get(0).sessionId, gateway.logins().get(2).sessionId);
        assertEquals("the old window is gone", 1, Session.shownWindows());

        // the device's network goes away as the system broadcasts it, with no network named
        int before = ConnectionState.getInstance().state;
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.run(100);
        assertEquals(-1, ConnectionState.getInstance().state);
        // the network is back: the broadcast names it
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        host.run(100);
        assertEquals(before, ConnectionState.getInstance().state);
    }
}
