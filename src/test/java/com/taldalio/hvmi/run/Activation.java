package com.taldalio.hvmi.run;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.taldalio.api.ClientApp;
import com.taldalio.hvmi.MainActivity;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

import stubs.server.MgmtStandIn;

/**
 * Test steps that go through the app's real screens with the management server stand-in: start the app with its
 * management URL setting pointing at the stand-in, and activate an existing user by email as a person does.
 */
public final class Activation {
    private Activation() {
    }

    /**
     * Points the app's management URL setting at url the way a host app does: ClientApp.Params.setMgmtURL, called
     * once right after MainActivity.onCreate (which runs ClientApp.init) and before its onResume starts the flow.
     */
    public static void useMgmt(final Application app, final String url) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity) {
                    ClientApp.Params.setMgmtURL(url);
                    app.unregisterActivityLifecycleCallbacks(this);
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

    /** Starts the app from the launcher (Host.launch) with its management URL setting at the stand-in. */
    public static Host launch(MgmtStandIn mgmt) {
        useMgmt(org.robolectric.RuntimeEnvironment.getApplication(), mgmt.url());
        return Host.launch();
    }

    /** The user opens the app from the launcher again (MainActivity on top of what is shown). */
    public static void reopen(Host host) {
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * On the greeting: taps "existing user", types email, taps send and waits for the activation link screen;
     * returns it (the link is still to be approved).
     */
    public static ActivationLink requestLink(Host host, String email) {
        GreetingActivity greeting = host.waitFor(GreetingActivity.class, 20000);
        greeting.findViewById(R.id.existingUserBtn).performClick();
        ExistingUserActivation form = host.waitFor(ExistingUserActivation.class, 5000);
        ((EditText) form.findViewById(R.id.nuWorkEmail)).setText(email);
        form.findViewById(R.id.nbSendButton).performClick();
        return host.waitFor(ActivationLink.class, 10000);
    }

    /**
     * Activates an existing user of the stand-in by email from the greeting screen: requestLink, then follows the
     * mailed link through the stand-in, and returns the screen validation moves on to (e.g. SelectPasscode for a
     * user without a passcode).
     */
    public static Activity activateByEmail(Host host, MgmtStandIn mgmt, String email) {
        requestLink(host, email);
        if (!mgmt.approveActivation(email)) {
            throw new AssertionError("the stand-in sent no activation link to " + email);
        }
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            Activity shown = host.current();
            if (shown != null && !(shown instanceof ActivationLink) && !shown.isFinishing()) {
                return shown;
            }
        }
        throw new AssertionError("validation did not move on from the activation link\n" + host.describe());
    }
}
