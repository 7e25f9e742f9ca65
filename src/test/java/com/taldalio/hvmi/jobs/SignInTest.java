package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Login;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.R;
import com.taldalio.login.SignIn;
import com.taldalio.login.WifiDisableActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * Directory sign-in (validate says authenticationRequired): SignIn refuses an empty user name without a request,
 * the management server refuses a wrong password, a Wi-Fi detour gives the form back, and the right account goes on
 * to the passcode and the session.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSCODE = "135792";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
        mgmt.setPasscode(EMAIL, PASSCODE);
        mgmt.setDirectoryAccount(EMAIL, "1", "ann.lee", "Dir&pass 1");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void directoryAccountSignsInBeforeThePasscode() {
        Host host = Activation.launch(mgmt);
        SignIn signIn = (SignIn) Activation.activateByEmail(host, mgmt, EMAIL);

        Login.type(signIn, R.id.siPasswordET, "Dir&pass 1");
        Login.tap(signIn, R.id.siButton);
        assertTrue(Login.shown(signIn, R.id.userNameErrorMsgTV));
        assertNull(mgmt.lastRequest("/authenticateUser"));

        Login.type(signIn, R.id.userName, "ann.lee");
        Login.type(signIn, R.id.siPasswordET, "wrong");
        Login.tap(signIn, R.id.siButton);
        host.run(1000);
        assertTrue(Login.shown(signIn, R.id.signSecondLayout));

        // On Wi-Fi, which the product setting keeps the app off, no request goes out; back from the detour the form works.
        NuboParams.getInstance().wifiDisable = true;
        ConnectionState.getInstance().state = ConnectivityManager.TYPE_WIFI;
        Login.tap(signIn, R.id.siButton);
        WifiDisableActivity wifi = host.waitFor(WifiDisableActivity.class, 5000);
        ConnectionState.getInstance().state = 2;
        wifi.onBackPressed();
        host.waitFor(SignIn.class, 5000);
        assertEquals(0, signIn.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Login.type(signIn, R.id.siPasswordET, "Dir&pass 1");
        Login.tap(signIn, R.id.siButton);
        EnterPasscode enter = host.waitFor(EnterPasscode.class, 5000);
        Map<String, String> call = mgmt.lastRequest("/authenticateUser");
        assertEquals("", call.get(":prefix"));
        assertEquals("ann.lee", call.get("user"));
        assertEquals("Dir&pass 1", call.get("password"));

        Login.passcode(enter, PASSCODE);
        host.waitFor(NuboClientActivity.class, 10000);
    }
}
