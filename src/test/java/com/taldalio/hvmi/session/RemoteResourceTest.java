package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;

import app.ui.WallpaperManager;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GatewayStandIn;
import stubs.server.GatewayStandIn.Payload;
import stubs.server.MgmtStandIn;

/**
 * Images the client fetches from the management server: a remote app's resource that a drawing command names (a
 * bitmap of type 3, "package/file") comes from /getResource and is drawn into the window; the wallpaper the
 * validate reply names (client property "wallpaper") is downloaded and becomes the login screens' background.
 * A resource the server doesn't have is skipped: nothing is drawn for it and the connection goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteResourceTest {
    private static final String ICON = "res/drawable-mdpi/icon.png";
    private static final int ICON_COLOR = 0xFFFF8800;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int MAGENTA = 0xFFFF00FF;

    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void resourcesAndWallpaperComeFromTheServer() {
        int wallpaperColor = 0xFF884422;
        mgmt.setWallpaper("/wallpapers/sea.png", GatewayStandIn.png(64, wallpaperColor));
        mgmt.addResource(GatewayStandIn.SCENE_PACKAGE, ICON, GatewayStandIn.png(24, ICON_COLOR));
        Host host = Activation.launch(mgmt);
        Activity shown = Activation.activateByEmail(host, mgmt, Session.EMAIL);
        assertTrue(shown instanceof EnterPasscode);

        // the wallpaper the validate reply named: downloaded, then the passcode screen's background
        long end = System.currentTimeMillis() + 5000;
        while (WallpaperManager.wallpaperType != -1 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        host.toBackground();
        host.toForeground();
        Drawable background = host.current().findViewById(R.id.epMainLayout).getBackground();
        assertEquals(wallpaperColor, ((BitmapDrawable) background).getBitmap().getPixel(10, 10));

        // the remote app's resource: fetched from /getResource and drawn
        Session.enterPasscode(host, Session.PASSCODE);
        NuboClientActivity session = host.waitFor(NuboClientActivity.class, 15000);
        Session.awaitShown(host, session);
        drawResource(GatewayStandIn.SCENE_PACKAGE + "/" + ICON, 200, 250, YELLOW);
        Bitmap window = await(host, session, 220, 320, YELLOW);
        assertEquals(ICON_COLOR, window.getPixel(212, 262));
        assertEquals(GatewayStandIn.BACKGROUND, window.getPixel(230, 262));

        // a resource the server doesn't have: asked for, nothing drawn, the connection goes on
        drawResource(GatewayStandIn.SCENE_PACKAGE + "/res/drawable/missing.png", 100, 250, MAGENTA);
        await(host, session, 220, 320, MAGENTA);
        Map<String, String> asked = mgmt.lastRequest("/getResource");
        assertEquals(GatewayStandIn.SCENE_PACKAGE, asked.get("packageName"));
        assertEquals("res/drawable/missing.png", asked.get("fileName"));
        assertEquals(MAGENTA, window.getPixel(220, 320));
        assertEquals(GatewayStandIn.BACKGROUND, window.getPixel(112, 262));
        assertEquals("no reconnect", 1, gateway.logins().size());
    }

    /** DRAW_BITMAP of the resource at left, top, then a square of color at 200..240 x 300..340, and PRESENT. */
    private void drawResource(String path, float left, float top, int color) {
        GatewayStandIn.Login login = gateway.logins().get(0);
        int w = login.screenWidth, h = login.screenHeight, wnd = GatewayStandIn.SCENE_WINDOW;
        gateway.send(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.DRAW_BITMAP, new Payload().window(wnd, w, h)
                .resourceBitmap(0x7f020001, path).f(left).f(top).none());
        gateway.send(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.DRAW_RECT, new Payload().window(wnd, w, h)
                .rectF(200, 300, 240, 340).paint(GatewayStandIn.PAINT_FILL, color));
        gateway.send(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.PRESENT, new Payload().i(wnd).none());
    }

    /** Runs until the window's pixel x, y has the color (at most 5 s); returns the window's bitmap. */
    private static Bitmap await(Host host, NuboClientActivity session, int x, int y, int color) {
        Bitmap window = Session.windowBitmap(session, GatewayStandIn.SCENE_WINDOW);
        long end = System.currentTimeMillis() + 5000;
        while (window.getPixel(x, y) != color && System.currentTimeMillis() < end) {
            host.run(50);
        }
        return window;
    }
}
