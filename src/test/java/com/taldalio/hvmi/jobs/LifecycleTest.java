package com.taldalio.hvmi.jobs;

import android.app.Activity;
import android.os.Bundle;

import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.hvmi.MainActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.util.NuboActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser("ann@example.com", "Ann", "Lee", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void explore() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle b) {
                if (a instanceof MainActivity && !(NuboActivity.nuboLifecycleListener instanceof Rec)) {
                    NuboActivity.nuboLifecycleListener = new Rec(NuboActivity.nuboLifecycleListener);
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { calls.add("create " + a.getClass().getSimpleName()); }
            @Override public void onActivityStarted(Activity a) { calls.add("start " + a.getClass().getSimpleName()); }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { calls.add("stop " + a.getClass().getSimpleName()); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { calls.add("destroy " + a.getClass().getSimpleName()); }
        });
        Host host = Activation.launch(mgmt);
        Activation.activateByEmail(host, mgmt, "ann@example.com");
        System.out.println("CALLS " + calls);
    }

    class Rec implements NuboLifecycleListener {
        final NuboLifecycleListener app;
        Rec(NuboLifecycleListener app) { this.app = app; }
        @Override public void onVirtualAppExit() { calls.add("EXIT"); app.onVirtualAppExit(); }
        @Override public void onNuboStart() { calls.add("NUBOSTART"); app.onNuboStart(); }
        @Override public void onNuboStop() { calls.add("NUBOSTOP"); app.onNuboStop(); }
    }
}
