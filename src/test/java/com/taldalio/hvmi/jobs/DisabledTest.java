package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.taldalio.hvmi.MainActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.DisableUserDevice;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * The admin disables the device while the user is at the passcode: the passcode check shows DisableUserDevice with
 * the device message; with the device enabled again but the user disabled, the next start stops at validation with
 * the user message naming the organization.
 */
@RunWith(RobolectricTestRunner.class)
public class DisabledTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSCODE = "135792";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, PASSCODE);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void disabledDeviceThenDisabledUserStopTheLogin() {
        Host host = Activation.launch(mgmt);
        EnterPasscode enter = (EnterPasscode) Activation.activateByEmail(host, mgmt, EMAIL);

        mgmt.setDeviceDisabled(EMAIL, true);
        Login.passcode(enter, PASSCODE);
        DisableUserDevice disabled = host.waitFor(DisableUserDevice.class, 5000);
        assertEquals("This device was disabled. Contact " + MgmtStandIn.ADMIN_NAME + " at " + MgmtStandIn.ADMIN_EMAIL + ".",
                Login.text(disabled, R.id.disableMsg));

        mgmt.setDeviceDisabled(EMAIL, false);
        mgmt.setUserDisabled(EMAIL, true);
        host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, MainActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        disabled = Login.next(host, DisableUserDevice.class, disabled, 10000);
        assertEquals("The user was disabled by " + MgmtStandIn.ORG_NAME + ". Contact " + MgmtStandIn.ADMIN_NAME + " at "
                + MgmtStandIn.ADMIN_EMAIL + ".", Login.text(disabled, R.id.disableMsg));
    }
}
