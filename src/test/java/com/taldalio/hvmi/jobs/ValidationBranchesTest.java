package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.taldalio.hvmi.MainActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.ActivationExpired;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.CreatePlayer;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.R;
import com.taldalio.login.SelectPasscode;
import com.taldalio.login.WelcomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MgmtStandIn;

/**
 * The branches of validation, each seen when the user opens the app again: activation pending (polled on the link
 * screen), redirect to another management URL, the error screen and its retry, activation expired, update required.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationBranchesTest {
    private static final String EMAIL = "eve@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private Host host;

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Eve", "Hart", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    /** The user opens the app from the launcher again; returns the screen validation leads to. */
    private Activity reopen() {
        Activity before = host.current();
        Activation.reopen(host);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            Activity shown = host.current();
            if (shown != before && !(shown instanceof MainActivity) && !(shown instanceof WelcomeScreen)) {
                break;
            }
        }
        host.run(300);
        return host.current();
    }

    @Test
    public void eachValidationAnswerLeadsToItsScreen() {
        host = Activation.launch(mgmt);
        ActivationLink link = Activation.requestLink(host, EMAIL);
        host.run(2500);
        assertSame("pending: the link screen keeps asking", link, host.current());
        mgmt.approveActivation(EMAIL);
        host.waitFor(SelectPasscode.class, 5000);

        mgmt.redirectOnce(mgmt.url() + "/dc2");
        assertEquals(SelectPasscode.class, reopen().getClass());
        assertEquals("/dc2", mgmt.lastRequest("/validate").get(":prefix"));

        mgmt.setDataCenterAvailable(false);
        ErrorActivity error = (ErrorActivity) reopen();
        assertEquals("data center unavailable", ((TextView) error.findViewById(R.id.errorNumberTV)).getText().toString());
        mgmt.setDataCenterAvailable(true);
        error.findViewById(R.id.errorTryAgainBtn).performClick();
        host.waitFor(SelectPasscode.class, 5000);

        mgmt.expireActivation(EMAIL);
        ActivationExpired expired = (ActivationExpired) reopen();
        expired.findViewById(R.id.activationExpiredButton).performClick();
        host.waitFor(CreatePlayer.class, 5000);

        mgmt.setMinPlayerVersion("999");
        reopen();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue("the update dialog shows", update.isShowing());
        assertNotNull(update.findViewById(R.id.okDialogBtn));
        update.onBackPressed();
        assertTrue("and cannot be dismissed", update.isShowing());
    }
}
