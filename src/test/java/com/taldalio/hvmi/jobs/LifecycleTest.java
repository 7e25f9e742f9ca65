package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboParams;
import com.taldalio.api.NuboOnTaskCompleteListener;
import com.taldalio.hvmi.MainActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.util.NuboActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The host app's lifecycle callbacks: onNuboStart when the app's screens come to the front (once, however many
 * screens follow each other), onNuboStop when they all leave it; when the virtual app's process exits (the one app
 * the host shows), onVirtualAppExit makes the host app (MainActivity) log the user out at the management server,
 * which ends the session; another process's exit does not. With no listener set the app comes and goes as before.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;
    private final List<String> calls = new ArrayList<>();

    @Test
    public void startStopAndVirtualAppExit() {
        Application app = RuntimeEnvironment.getApplication();
        recordHostCallbacks(app);
        Host host = Activation.launch(mgmt);
        Session.start(host, mgmt, gateway);
        assertEquals("one start over all the screens", Arrays.asList("start"), calls);
        host.toBackground();
        assertEquals(Arrays.asList("start", "stop"), calls);
        host.toForeground();
        assertEquals(Arrays.asList("start", "stop", "start"), calls);

        // a host app that sets no listener: the app goes to the back and front without callbacks
        NuboLifecycleListener listener = NuboActivity.nuboLifecycleListener;
        ClientApp.getInstance().setLifecycleListener(null);
        host.toBackground();
        host.toForeground();
        assertEquals(3, calls.size());
        ClientApp.getInstance().setLifecycleListener(listener);

        String sessionId = gateway.logins().get(0).sessionId;
        assertNotNull(mgmt.findSession(sessionId));
        // the host shows one app (a product setting, none in this build): only that app's exit ends the session
        NuboParams.getInstance().hideAppPackageName = GatewayStandIn.SCENE_PACKAGE;
        gateway.send(GatewayStandIn.SCENE_PROCESS + 1, GatewayStandIn.PROCESS_EXIT, null);
        host.run(1000);
        assertNull("another process's exit", mgmt.lastRequest("/logoutUser"));
        Map<String, String> logout = Session.exitProcess(host, mgmt, gateway, GatewayStandIn.SCENE_PROCESS);
        assertNotNull("no /logoutUser", logout);
        assertEquals(mgmt.lastRequest("/startsession").get("loginToken"), logout.get("loginToken"));
        assertNull("the session ended", mgmt.findSession(sessionId));
        assertFalse("the connection is closed", gateway.connected());
    }

    /** Puts a recorder in front of the listener MainActivity registers (its calls go on to MainActivity). */
    private void recordHostCallbacks(final Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity && NuboActivity.nuboLifecycleListener == activity) {
                    NuboActivity.nuboLifecycleListener = new Recorder((MainActivity) activity);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private final class Recorder implements NuboLifecycleListener {
        private final MainActivity host;

        Recorder(MainActivity host) {
            this.host = host;
        }

        @Override public boolean beforeValidate(NuboOnTaskCompleteListener callback) { return host.beforeValidate(callback); }
        @Override public void onUserLogout() { host.onUserLogout(); }
        @Override public void onVirtualAppExit() { host.onVirtualAppExit(); }
        @Override public void onNuboStart() { calls.add("start"); host.onNuboStart(); }
        @Override public void onNuboStop() { calls.add("stop"); host.onNuboStop(); }
    }
}
