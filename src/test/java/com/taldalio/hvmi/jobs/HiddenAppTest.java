package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The hidden-app build (R.bool.hideNuboApp with hide_nubo_app_package_name and hide_nubo_app_domain): the app
 * activates and validates as the virtual user va_<device id>_<package><domain> with no screen, and opens the session
 * of that one remote app; the app's exit (gateway PROCESS_EXIT) logs the user out. A virtual user the server does not
 * know is refused, and no session starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenAppTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void virtualUserReachesTheSessionWithoutLoginScreens() {
        List<String> shown = recordScreens(RuntimeEnvironment.getApplication());
        Host host = Activation.launch(mgmt);
        // product settings the app fills from R.bool.hideNuboApp and the two hide_nubo_app strings (off in this build)
        NuboParams params = NuboParams.getInstance();
        params.hideNuboApp = true;
        params.hideAppPackageName = GatewayStandIn.SCENE_PACKAGE;
        params.hideAppDomain = "@example.com";
        String virtualUser = "va_" + params.getStoredDeviceId() + "_" + GatewayStandIn.SCENE_PACKAGE + "@example.com";

        host.run(3000);
        assertEquals(virtualUser, mgmt.lastRequest("/activate").get("email"));
        assertNull("an unknown virtual user gets no session", mgmt.lastRequest("/startsession"));

        // the admin sets the virtual user up (with a passcode, so validation asks for none); the retries go on
        mgmt.addUser(virtualUser, "Virtual", "App", null);
        mgmt.setPasscode(virtualUser, Session.PASSCODE);
        Session.awaitShown(host, host.waitFor(NuboClientActivity.class, 20000));
        assertEquals(virtualUser, mgmt.lastRequest("/validate").get("username"));
        for (String screen : shown) {
            assertFalse("no login screen: " + shown, screen.startsWith("com.taldalio.login.")
                    && !screen.equals("com.taldalio.login.WelcomeScreen"));
        }

        String sessionId = gateway.logins().get(0).sessionId;
        assertNotNull("the app's exit logs out", Session.exitProcess(host, mgmt, gateway, GatewayStandIn.SCENE_PROCESS));
        assertNull("the session ended", mgmt.findSession(sessionId));
    }

    /** The class names of the activities the app creates, in order. */
    private static List<String> recordScreens(Application app) {
        final List<String> shown = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { shown.add(activity.getClass().getName()); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        return shown;
    }
}
