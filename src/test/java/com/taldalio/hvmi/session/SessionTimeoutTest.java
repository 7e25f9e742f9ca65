package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.login.EnterPasscode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * With a session timeout set, an idle session closes its connection and goes back to login (the passcode screen).
 * Touching the window restarts the timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {
    private static final int TIMEOUT_S = 4;
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void idleSessionGoesBackToLogin() {
        Host host = Activation.launch(mgmt);
        // Product settings the app fills from its configuration (R.bool.canSetSessionTimeout, R.integer.defSessionTimeout).
        NuboParams.getInstance().sessionTimeoutEnabled = true;
        NuboParams.getInstance().sessionTimeout = TIMEOUT_S;
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        host.run(TIMEOUT_S * 1000 - 1500);
        Dialog window = (Dialog) session.findWindowHost(GatewayStandIn.SCENE_WINDOW);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        host.run(2500);
        assertTrue("a touch restarts the timeout", gateway.connected());
        assertTrue(host.current() == session);

        EnterPasscode login = host.waitFor(EnterPasscode.class, TIMEOUT_S * 1000 + 5000);
        assertTrue(!gateway.connected());
        assertEquals(1, gateway.logins().size());
    }
}
