package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.ActivationExpired;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * EnterPassword: a wrong password is refused; the right one has expired, so the same screen turns to choosing a
 * new one, whose rules refuse one without an upper-case letter; the new one is typed twice and replaces the old.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private static final String EMAIL = "ann@example.com";
    private static final String OLD = "Old#pass1";
    private static final String NEW = "New#pass22";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setAuth(EMAIL, 1, 1, 8, 1, 0, "none");
        mgmt.setPasscode(EMAIL, OLD);
        mgmt.expirePasscode(EMAIL);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void expiredPasswordIsEnteredThenChanged() {
        Host host = Activation.launch(mgmt);
        EnterPassword screen = (EnterPassword) Activation.activateByEmail(host, mgmt, EMAIL);
        assertEquals(screen.getString(R.string.enterPassword), Login.text(screen, R.id.passwordTitle));

        submit(host, screen, "Wrong#pass1");
        assertEquals(screen.getString(R.string.wrongPassword), Login.text(screen, R.id.passwordError));

        submit(host, screen, OLD);
        assertTrue(Login.shown(screen, R.id.passwordExpired));
        assertEquals(screen.getString(R.string.selectPassword), Login.text(screen, R.id.passwordTitle));

        submit(host, screen, "new#pass22");
        assertEquals(screen.getString(R.string.passwordErr3), Login.text(screen, R.id.passwordError));
        submit(host, screen, NEW);
        assertEquals(screen.getString(R.string.reEnterPassword), Login.text(screen, R.id.passwordTitle));
        submit(host, screen, NEW);

        host.waitFor(NuboClientActivity.class, 10000);
        Map<String, String> set = mgmt.lastRequest("/setPasscode");
        assertEquals(NEW, set.get("passcode"));
        assertEquals(OLD, set.get("oldpasscode"));

        // A check whose login token can't be renewed (the activation expired meanwhile) runs the validation again.
        Activation.reopen(host);
        screen = host.waitFor(EnterPassword.class, 10000);
        mgmt.expireActivation(EMAIL);
        submit(host, screen, NEW);
        host.waitFor(ActivationExpired.class, 5000);
    }

    private static void submit(Host host, EnterPassword screen, String password) {
        Login.type(screen, R.id.passwordValue, password);
        Login.tap(screen, R.id.enterPasswordButton);
        host.run(500);
    }
}
