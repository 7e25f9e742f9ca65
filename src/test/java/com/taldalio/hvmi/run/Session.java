package com.taldalio.hvmi.run;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.EnterPasscode;

import java.util.Map;

import app.lorsatra.PanelDialog;
import app.lorsatra.PopupWindowHost;
import org.robolectric.shadows.ShadowDialog;

import panel.TextureViewPanel;

import stubs.server.GatewayStandIn;
import stubs.server.GatewayStandIn.Payload;
import stubs.server.MgmtStandIn;

/**
 * Test steps to reach the remote session through the real screens: both stand-ins, activation by email
 * (Activation), the passcode typed on EnterPasscode, then NuboClientActivity with the gateway stand-in's scene.
 */
public final class Session {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSCODE = "583920";

    private Session() {
    }

    /** Points the management stand-in at the gateway stand-in and adds the user with a passcode. */
    public static void setUp(MgmtStandIn mgmt, GatewayStandIn gateway) {
        mgmt.setGateway(gateway.host(), gateway.port());
        gateway.setSessionCheck(id -> mgmt.findSession(id) != null);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, PASSCODE);
    }

    /** Taps the passcode on the passcode screen's keypad, then OK. */
    public static void enterPasscode(Host host, String passcode) {
        Login.passcode(host.waitFor(EnterPasscode.class, 15000), passcode);
    }

    /** From the launcher to the session: activation, passcode, and the session window shown. */
    public static NuboClientActivity start(Host host, MgmtStandIn mgmt, GatewayStandIn gateway) {
        Activity next = Activation.activateByEmail(host, mgmt, EMAIL);
        if (!(next instanceof EnterPasscode)) {
            throw new AssertionError("expected the passcode screen after activation\n" + host.describe());
        }
        enterPasscode(host, PASSCODE);
        NuboClientActivity session = host.waitFor(NuboClientActivity.class, 15000);
        awaitShown(host, session);
        return session;
    }

    /** Runs until the gateway stand-in's window is shown in the session with its content, or fails after 15 s. */
    public static void awaitShown(Host host, NuboClientActivity session) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (session.getFocusedWindowId() == GatewayStandIn.SCENE_WINDOW
                    && windowBitmap(session, GatewayStandIn.SCENE_WINDOW) != null) {
                return;
            }
            host.run(50);
        }
        throw new AssertionError("the gateway's window did not show\n" + host.describe());
    }

    /** The number of remote windows (dialogs) shown. */
    public static int shownWindows() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PanelDialog && dialog.isShowing()) {
                n++;
            }
        }
        return n;
    }

    /** The panel that shows the window wndId (an activity window: a TextureViewPanel), or null. */
    public static TextureViewPanel panel(NuboClientActivity session, int wndId) {
        PopupWindowHost window = session.findWindowHost(wndId);
        return window != null && window.getTouchHandler() instanceof TextureViewPanel
                ? (TextureViewPanel) window.getTouchHandler() : null;
    }

    /** The bitmap the window's panel shows (remote units; the drawing commands' target), or null. */
    public static Bitmap windowBitmap(NuboClientActivity session, int wndId) {
        TextureViewPanel panel = panel(session, wndId);
        return panel != null ? panel.getBitmap() : null;
    }

    /** Taps the session's floating menu button, which opens or closes the menu bar's items. */
    public static void tapMenuButton(Host host, NuboClientActivity session) {
        View fab = session.menuBarManager.fab;
        long down = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        host.run(100);
    }

    /**
     * The gateway ends the remote process (PROCESS_EXIT); runs until the client has logged out at the management
     * server and the connection is closed, or 5 s. Returns the client's /logoutUser call, or null if none came.
     */
    public static Map<String, String> exitProcess(Host host, MgmtStandIn mgmt, GatewayStandIn gateway, int process) {
        gateway.send(process, GatewayStandIn.PROCESS_EXIT, null);
        Map<String, String> logout = null;
        for (int i = 0; i < 100 && (logout == null || gateway.connected()); i++) {
            host.run(50);
            logout = mgmt.lastRequest("/logoutUser");
        }
        return logout;
    }

    /** Draws the scene's box in another colour over the current connection, and waits until it shows. */
    public static void paintBox(Host host, NuboClientActivity session, GatewayStandIn gateway, int color) {
        int w = gateway.logins().get(0).screenWidth, h = gateway.logins().get(0).screenHeight;
        gateway.send(1, GatewayStandIn.DRAW_RECT, new Payload().window(GatewayStandIn.SCENE_WINDOW, w, h)
                .rectF(GatewayStandIn.BOX_LEFT, GatewayStandIn.BOX_TOP, GatewayStandIn.BOX_RIGHT, GatewayStandIn.BOX_BOTTOM)
                .paint(GatewayStandIn.PAINT_FILL, color));
        gateway.send(1, GatewayStandIn.PRESENT, new Payload().i(GatewayStandIn.SCENE_WINDOW).none());
        awaitBox(host, session, color);
    }

    /** Runs until the box of the shown window has the colour, or fails after 15 s. */
    public static void awaitBox(Host host, NuboClientActivity session, int color) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Bitmap window = windowBitmap(session, GatewayStandIn.SCENE_WINDOW);
            if (window != null && window.getPixel(70, 50) == color) {
                return;
            }
            host.run(50);
        }
        throw new AssertionError("the box is not " + Integer.toHexString(color) + "\n" + host.describe());
    }
}
