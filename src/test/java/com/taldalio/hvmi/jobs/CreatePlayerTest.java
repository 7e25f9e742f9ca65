package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Steps;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.CreatePlayer;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** Greeting → register a new user: name, a job title picked from the suggestions, email → activation link sent. */
@RunWith(RobolectricTestRunner.class)
public class CreatePlayerTest {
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
    public void newUserIsRegisteredWithAPickedJobTitle() {
        Host host = Activation.launch(mgmt);
        host.waitFor(GreetingActivity.class, 20000).findViewById(R.id.createPlayerBtn).performClick();
        CreatePlayer form = host.waitFor(CreatePlayer.class, 5000);
        ((EditText) form.findViewById(R.id.firstName)).setText("Dana");
        ((EditText) form.findViewById(R.id.workEmail)).setText("dana@example.com");

        // The last name is missing: the form says so and sends nothing.
        form.findViewById(R.id.createPlayerButton).performClick();
        host.run(300);
        assertEquals(View.VISIBLE, form.findViewById(R.id.NoLastTextView).getVisibility());
        assertNull(mgmt.lastRequest("/activate"));

        ((EditText) form.findViewById(R.id.lastName)).setText("Cole");
        AutoCompleteTextView title = form.findViewById(R.id.jobTitle);
        title.setText("engin");
        host.run(300);
        String suggestion = String.valueOf(title.getAdapter().getItem(0));
        Steps.pick(title, suggestion);
        assertEquals(suggestion, title.getText().toString());
        form.findViewById(R.id.createPlayerButton).performClick();

        host.waitFor(ActivationLink.class, 10000);
        Map<String, String> sent = mgmt.lastRequest("/activate");
        assertEquals("Dana Cole " + suggestion, sent.get("first") + " " + sent.get("last") + " " + sent.get("title"));
        assertNull("a known title mails no one", mgmt.lastRequest("/sendEmailForUnknownJobTitle"));
    }
}
