package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;
import com.taldalio.login.SelectPasscode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** Greeting → existing user by email → wait for the link → approved → validation succeeds (first passcode). */
@RunWith(RobolectricTestRunner.class)
public class ActivateByEmailTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser("ann@example.com", "Ann", "Lee", null);
        mgmt.addUser("ann+work@example.com", "Ann", "Lee", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void approvedLinkLeadsToTheFirstPasscode() {
        Host host = Activation.launch(mgmt);
        host.waitFor(GreetingActivity.class, 20000).findViewById(R.id.existingUserBtn).performClick();
        ExistingUserActivation form = host.waitFor(ExistingUserActivation.class, 5000);
        EditText email = form.findViewById(R.id.nuWorkEmail);

        // A mistyped address is refused on the screen; nothing is sent.
        email.setText("ann.example.com");
        form.findViewById(R.id.nbSendButton).performClick();
        host.run(300);
        assertEquals(View.VISIBLE, form.findViewById(R.id.nbNoEmailTextView).getVisibility());
        assertNull(mgmt.lastRequest("/activate"));

        // An address with a plus sign reaches the server as typed; the user goes back from the link screen.
        email.setText("ann+work@example.com");
        form.findViewById(R.id.nbSendButton).performClick();
        host.waitFor(ActivationLink.class, 10000).onBackPressed();
        assertEquals("ann+work@example.com", mgmt.lastRequest("/activate").get("email"));
        host.waitFor(ExistingUserActivation.class, 5000);

        email.setText("ann@example.com");
        form.findViewById(R.id.nbSendButton).performClick();
        host.waitFor(ActivationLink.class, 10000);
        mgmt.approveActivation("ann@example.com");
        host.waitFor(SelectPasscode.class, 10000);
        assertEquals("ann@example.com", mgmt.lastRequest("/validate").get("username"));
    }
}
