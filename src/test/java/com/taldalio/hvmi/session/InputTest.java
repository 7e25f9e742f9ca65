package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panel.TextureViewPanel;
import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Touch and key input on the shown window reach the gateway with the process, the window id and the coordinates
 * in remote units (device pixels / density). Only the back key goes to the gateway as a key; a letter typed with no remote editor open is
 * dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // density 2: device pixels are twice the remote units
public class InputTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void touchAndKeysReachTheGateway() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);
        Dialog window = (Dialog) session.findWindowHost(GatewayStandIn.SCENE_WINDOW);
        TextureViewPanel panel = Session.panel(session, GatewayStandIn.SCENE_WINDOW);
        int[] at = new int[2];
        panel.getLocationInWindow(at);

        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + 200, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, at[0] + 160, at[1] + 210, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, at[0] + 160, at[1] + 210, 0));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        long end = System.currentTimeMillis() + 5000;
        while (gateway.inputs().size() < 5 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        host.run(300);
        List<GatewayStandIn.Input> in = gateway.inputs();
        assertEquals(in.toString(), 5, in.size());
        float density = NuboClientActivity.density;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            GatewayStandIn.Input touch = in.get(i);
            assertEquals(GatewayStandIn.TOUCH, touch.cmd);
            assertEquals(GatewayStandIn.SCENE_PROCESS, touch.processId);
            assertEquals(GatewayStandIn.SCENE_WINDOW, touch.wndId);
            assertEquals(actions[i], touch.action);
            assertEquals((i == 0 ? 150 : 160) / density, touch.x, 0.01f);
            assertEquals((i == 0 ? 200 : 210) / density, touch.y, 0.01f);
        }
        for (int i = 3; i < 5; i++) {
            GatewayStandIn.Input key = in.get(i);
            assertEquals(GatewayStandIn.KEY, key.cmd);
            assertEquals(GatewayStandIn.SCENE_WINDOW, key.wndId);
            assertEquals(KeyEvent.KEYCODE_BACK, key.keyCode);
            assertEquals(i == 3 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.action);
        }
    }
}
