package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.taldalio.client.Mgmt;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Steps;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** The hidden management-server screen (a 4 s press on the greeting image) changes the server the app calls. */
@RunWith(RobolectricTestRunner.class)
public class MgmtScreenTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser("max@example.com", "Max", "Roe", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void longPressOpensTheServerScreenAndTheNewServerIsUsed() {
        Host host = Activation.launch(mgmt);
        GreetingActivity greeting = host.waitFor(GreetingActivity.class, 20000);
        // Let go too early: nothing opens.
        Steps.press(greeting.findViewById(R.id.greetingIV), 2000);
        host.run(200);
        assertSame(greeting, host.current());

        Steps.press(greeting.findViewById(R.id.greetingIV), 4100);
        Mgmt screen = host.waitFor(Mgmt.class, 2000);
        EditText server = screen.findViewById(R.id.mgmtServerET);
        assertEquals(mgmt.url(), server.getText().toString());
        server.setText(mgmt.url() + "/dc2");
        screen.onBackPressed();
        host.run(300);

        Activation.requestLink(host, "max@example.com");
        assertEquals("/dc2", mgmt.lastRequest("/activate").get(":prefix"));
    }
}
