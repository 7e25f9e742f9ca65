package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;

import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.ActivationExpired;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.PasswordLock;
import com.taldalio.login.R;
import com.taldalio.login.WifiDisableActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MgmtStandIn;

/**
 * EnterPasscode: a code that is too short never reaches the server, a wrong one is refused, too many wrong ones
 * lock the user (PasswordLock, whose resend button mails the unlock link again), and following the unlock link
 * lets the user enter the right passcode and start the session; a check that fails to renew its login token (the
 * activation expired) goes back to validation.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {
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
    public void wrongPasscodesLockTheUserAndTheUnlockLinkUnlocks() {
        Host host = Activation.launch(mgmt);
        EnterPasscode enter = (EnterPasscode) Activation.activateByEmail(host, mgmt, EMAIL);

        Login.passcode(enter, "1357");
        assertTrue(Login.shown(enter, R.id.epSecondLayout));
        assertEquals(null, mgmt.lastRequest("/checkPasscode"));

        Login.tap(enter, R.id.passcode_del);
        Login.passcode(enter, "135790");
        host.run(1000);
        assertEquals("135790", mgmt.lastRequest("/checkPasscode").get("passcode"));
        assertTrue(Login.shown(enter, R.id.epSecondLayout));
        assertEquals("", Login.text(enter, R.id.passCodeValue));
        assertTrue(host.current() == enter);

        for (int i = 1; i < MgmtStandIn.MAX_WRONG_PASSCODES; i++) {
            Login.passcode(enter, "24680" + i);
            host.run(1000);
        }
        PasswordLock lock = host.waitFor(PasswordLock.class, 5000);
        Login.tap(lock, R.id.resendBtn);
        host.run(1000);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        sent.findViewById(R.id.okDialogBtn).performClick();
        assertFalse(sent.isShowing());

        assertTrue(mgmt.unlock(EMAIL));
        enter = host.waitFor(EnterPasscode.class, 5000);
        // On Wi-Fi, which the product setting keeps the app off, the user taps OK, switches to mobile data, goes back.
        NuboParams.getInstance().wifiDisable = true;
        ConnectionState.getInstance().state = ConnectivityManager.TYPE_WIFI;
        Login.passcode(enter, PASSCODE);
        WifiDisableActivity wifi = host.waitFor(WifiDisableActivity.class, 5000);
        ConnectionState.getInstance().state = 2;
        wifi.onBackPressed();
        enter = host.waitFor(EnterPasscode.class, 5000);
        assertTrue("OK can be tapped again", enter.okButton.isClickable());
        Login.tap(enter, R.id.epPasscodeOK);
        host.waitFor(NuboClientActivity.class, 10000);
        assertEquals(PASSCODE, mgmt.lastRequest("/checkPasscode").get("passcode"));

        // A check whose login token can't be renewed (the activation expired meanwhile) runs the validation again.
        Activation.reopen(host);
        enter = host.waitFor(EnterPasscode.class, 10000);
        mgmt.expireActivation(EMAIL);
        Login.passcode(enter, PASSCODE);
        host.waitFor(ActivationExpired.class, 5000);
    }
}
