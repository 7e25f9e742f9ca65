package com.taldalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

/** Tracking events: Track builds the event and TrackSender posts it to the track URL the server handed out. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void activated() throws Exception {
        ClientApp.init(RuntimeEnvironment.getApplication());
        mgmt.start(0);
        StandInUser.activate(mgmt);
    }

    @After
    public void stopServer() {
        mgmt.stop();
    }

    @Test
    public void eventIsPostedToTheTrackServerOnlyWhileTrackingIsOn() throws Exception {
        NuboParams params = NuboParams.getInstance();
        // sendTrackData and trackDataUrl come with a validate reply (ValidationResponseTask stores them); set here
        // as such a reply would, with the stand-in's track endpoint as the URL
        params.trackDataUrl = mgmt.url() + "/track/trackAPI";
        params.sendTrackData = false;
        Track.getInstance().trackSession("EnterPasscode", 1, "tracking is off");
        params.sendTrackData = true;
        Track.getInstance().trackSession("EnterPasscode", 4, "user is locked");

        for (int i = 0; i < 100 && mgmt.tracked().isEmpty(); i++) {
            Thread.sleep(50);
        }
        JSONObject event = new JSONObject(mgmt.tracked().get(0));
        assertEquals(Track.TID, event.getString("tid"));
        JSONObject data = event.getJSONObject("eventData");
        assertEquals("EnterPasscode", data.getString("type"));
        assertEquals(params.getStoredDeviceId() + "_" + params.activationKey, data.getString("customAppID"));
        assertEquals(StandInUser.EMAIL, data.getJSONObject("userParams").getString("email"));
        JSONObject other = data.getJSONObject("other");
        assertEquals(4, other.getInt("status"));
        assertEquals("user is locked", other.getString("message"));
        assertEquals(mgmt.url(), other.getString("mgmtUrl"));
        assertFalse(other.has("logFiles"));
        assertEquals(1, mgmt.tracked().size());
    }
}
