package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GatewayStandIn;
import stubs.server.GatewayStandIn.Payload;
import stubs.server.MgmtStandIn;

/**
 * After login the session starts: /startsession, gateway connect with the player login, acknowledgement, and the
 * gateway's scene drawn into the session window (pixels of the window's bitmap). A drawing command for a window
 * the client doesn't have is read past and dropped, and the connection goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 display at density 2
public class StartSessionTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void loginStartsTheSessionAndTheSceneShows() {
        Host host = Activation.launch(mgmt);
        NuboClientActivity session = Session.start(host, mgmt, gateway);

        GatewayStandIn.Login login = gateway.logins().get(0);
        assertNotNull("the player login carries the session /startsession handed out", mgmt.findSession(login.sessionId));
        assertEquals("the display's width in remote units (dp)", 360, login.screenWidth);
        assertEquals("the display's height in remote units (dp)", 640, login.screenHeight);
        Bitmap window = Session.windowBitmap(session, GatewayStandIn.SCENE_WINDOW);
        assertEquals(GatewayStandIn.BACKGROUND, window.getPixel(200, 300));
        assertEquals(GatewayStandIn.BOX_COLOR, window.getPixel(70, 50));
        assertEquals(GatewayStandIn.BITMAP_COLOR, window.getPixel(36, 176));
        assertTrue("the text is drawn", countPixels(window, 0xFFFFFFFF, 20, 95, 300, 125) > 50);

        // A drawing command for an unknown window: its payload is read past, the next command draws.
        int w = login.screenWidth, h = login.screenHeight;
        gateway.send(1, GatewayStandIn.DRAW_RECT, new Payload().window(99, w, h).rectF(0, 0, w, h)
                .paint(GatewayStandIn.PAINT_FILL, 0xFF000000));
        gateway.send(1, GatewayStandIn.DRAW_RECT, new Payload().window(GatewayStandIn.SCENE_WINDOW, w, h)
                .rectF(200, 300, 240, 340).paint(GatewayStandIn.PAINT_FILL, 0xFFFFFF00));
        gateway.send(1, GatewayStandIn.PRESENT, new Payload().i(GatewayStandIn.SCENE_WINDOW).none());
        long end = System.currentTimeMillis() + 5000;
        while (window.getPixel(220, 320) != 0xFFFFFF00 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertEquals(0xFFFFFF00, window.getPixel(220, 320));
        assertEquals(GatewayStandIn.BACKGROUND, window.getPixel(100, 300));
        assertEquals("no reconnect", 1, gateway.logins().size());
    }

    private static int countPixels(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }
}
