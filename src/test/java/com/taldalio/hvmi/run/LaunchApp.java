package com.taldalio.hvmi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.taldalio.api.NuboParams;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Starts the app the way a launcher does, with Robolectric as the host ({@link Host}), and prints the screen that
 * shows with its view tree whenever it changes. The management server stand-in runs beside it (the app's management
 * URL setting points at it) and prints the mails and SMS it sends; the gateway stand-in too, handed out by the
 * management stand-in's /startsession, and prints what it gets. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=LaunchApp} (options: -Dlaunch.seconds=N, 0 = until stopped; -Dlaunch.png=FILE;
 * -Dlaunch.steps="..." what the person does, see {@link Steps}; -Dlaunch.user=EMAIL and -Dlaunch.phone=NUMBER, the
 * stand-in's user; -Dlaunch.smsActivation=true; -Dlaunch.hideNuboApp=true; -Dlaunch.wifiDisable=true, with the
 * device on Wi-Fi; -Dlaunch.permissions=deny, the user's answer to the permission dialog; -Dlaunch.buildTags=TAGS,
 * the device's build tags; -Dlaunch.mgmt.port=N; -Dlaunch.gateway.port=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private Host host;
    private String shown = "";

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("launch.seconds", 10);
        MgmtStandIn mgmt = new MgmtStandIn();
        mgmt.start(Integer.getInteger("launch.mgmt.port", 0));
        GatewayStandIn gateway = new GatewayStandIn();
        gateway.start(Integer.getInteger("launch.gateway.port", 0));
        try {
            // /startsession hands out the gateway stand-in, which takes only the sessions the management stand-in made
            mgmt.setGateway(gateway.host(), gateway.port());
            gateway.setSessionCheck(id -> mgmt.findSession(id) != null);
            String user = System.getProperty("launch.user", "user@example.com");
            String phone = System.getProperty("launch.phone", "+12025550123");
            mgmt.addUser(user, "Demo", "User", phone);
            System.out.println("[launch] the stand-in knows the user " + user + " (phone " + phone + ")");
            Activation.useMgmt(RuntimeEnvironment.getApplication(), mgmt.url());
            String tags = System.getProperty("launch.buildTags", "");
            if (!tags.isEmpty()) {
                ShadowBuild.setTags(tags); // the device's build, e.g. test-keys for a rooted one
            }
            boolean wifiDisable = Boolean.getBoolean("launch.wifiDisable");
            if (wifiDisable) {
                // the device is on Wi-Fi, which the product setting R.bool.wifidisable keeps the app off
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            }
            host = Host.launch();
            NuboParams.getInstance().wifiDisable |= wifiDisable;
            host.verbose = true;
            host.allowPermissions = !"deny".equals(System.getProperty("launch.permissions"));
            if (Boolean.getBoolean("launch.smsActivation")) {
                // a product setting the app reads from R.bool.smsActivation (false in this build)
                NuboParams.getInstance().smsActivation = true;
            }
            if (Boolean.getBoolean("launch.hideNuboApp")) {
                // the hidden-app build's settings (R.bool.hideNuboApp, hide_nubo_app_package_name and _domain)
                NuboParams.getInstance().hideNuboApp = true;
                NuboParams.getInstance().hideAppPackageName = GatewayStandIn.SCENE_PACKAGE;
                NuboParams.getInstance().hideAppDomain = "@example.com";
            }
            new Steps(host, mgmt, this::run).perform(System.getProperty("launch.steps", ""));
            long end = seconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end && host.current() != null) {
                run(100);
            }
            png();
        } finally {
            gateway.stop();
            mgmt.stop();
        }
    }

    /** Runs the app for about ms milliseconds and prints the screen whenever it changes. */
    private void run(long ms) {
        for (long done = 0; done < ms && host.current() != null; done += 100) {
            host.run(100);
            String screen = host.describe();
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println(screen);
            }
        }
    }

    private void png() throws Exception {
        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty() && host.current() != null) {
            View root = host.current().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // the windows above the activity (dialogs, e.g. the session's remote windows), as the screen composes them
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    drawWindow(canvas, dialog.getWindow().getDecorView());
                }
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launch] wrote " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    /**
     * Draws a window's views at its place on the screen. A TextureView's content, which only a hardware renderer
     * draws, comes from its getBitmap(), scaled to the view; the views drawn after it are drawn again on top.
     */
    private static void drawWindow(Canvas canvas, View decor) {
        draw(canvas, decor);
        drawTextures(canvas, decor);
    }

    private static void draw(Canvas canvas, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        canvas.save();
        canvas.translate(at[0], at[1]);
        view.draw(canvas);
        canvas.restore();
    }

    private static void drawTextures(Canvas canvas, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextureView) {
            Bitmap content = ((TextureView) view).getBitmap();
            if (content != null && !content.isRecycled()) {
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                canvas.drawBitmap(content, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
                for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = parent.indexOfChild(v) + 1; i < parent.getChildCount(); i++) {
                        if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                            draw(canvas, parent.getChildAt(i));
                        }
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawTextures(canvas, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
