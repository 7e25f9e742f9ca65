package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertNull;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.FatalErrorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.server.MgmtStandIn;

/** Welcome screen: the root check stays in force; a test-keys build lands on the fatal error screen. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {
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
    public void testKeysBuildStopsAtTheFatalErrorScreen() {
        ShadowBuild.setTags("release-keys,test-keys");
        Host host = Activation.launch(mgmt);
        host.waitFor(FatalErrorActivity.class, 10000);
        host.run(1500);
        assertNull("the app never asks the server", mgmt.lastRequest("/validate"));
    }
}
