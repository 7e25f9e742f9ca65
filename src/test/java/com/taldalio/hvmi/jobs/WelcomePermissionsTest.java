package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.taldalio.api.CheckPermissions;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** Welcome screen: a required permission the user denies keeps the app on the permissions screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePermissionsTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void deniedPermissionStopsBeforeValidationAndOffersTheSettings() {
        Host host = Activation.launch(mgmt);
        host.allowPermissions = false;
        host.run(1000);
        CheckPermissions screen = host.waitFor(CheckPermissions.class, 5000);
        TextView action = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(screen.getString(R.string.go_settings).toUpperCase(), action.getText().toString().toUpperCase());
        assertNull("no validation behind the permission gate", mgmt.lastRequest("/validate"));

        action.performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(host.describe().contains("CheckPermissions"));

        // The user grants the permissions in the system settings, then opens the app again.
        shadowOf(host.app).grantPermissions(CheckPermissions.REQUIRED_PERMISSIONS);
        Activation.reopen(host);
        host.waitFor(GreetingActivity.class, 20000);
    }
}
