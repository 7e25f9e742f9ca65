package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.LoginMenuBar;
import com.taldalio.login.NetworkTest;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * The network test (Settings → Network test → Run): it validates for a login token, measures the latency to the
 * session's gateway with its own probe connection (the gateway stand-in answers each probe), the download of
 * /html/player/10MB.dat and the upload to /file/uploadDummyFile from the management server, and rates the
 * connection. Run before the device is activated, validation gives no token: "not valid", and nothing is measured.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkProbeTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void latencyDownloadUploadAndRating() {
        Host host = Activation.launch(mgmt);

        // Before activation (from the greeting's menu bar): no login token, so the test stops at once.
        GreetingActivity greeting = host.waitFor(GreetingActivity.class, 20000);
        LoginMenuBar bar = (LoginMenuBar) find(greeting.getWindow().getDecorView(), LoginMenuBar.class);
        bar.findViewById(R.id.open_menu_btn).performClick();
        bar.aboutButton.performClick();
        NetworkTest test = openNetworkTest(host);
        test.runTestsButton.performClick();
        host.run(1500);
        assertEquals("not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", mgmt.lastRequest("/validate").get("activationKey"));
        assertEquals("", test.latencyText.getText().toString());
        assertEquals(View.INVISIBLE, test.overallRatingText.getVisibility());
        assertNull(mgmt.lastRequest("/html/player/10MB.dat"));
        assertEquals(0, gateway.probes());
        test.onBackPressed();
        host.waitFor(SettingsActivity.class, 5000).onBackPressed();

        // In the session (from its menu bar): latency to the gateway, download, upload and the rating.
        NuboClientActivity session = Session.start(host, mgmt, gateway);
        View about = session.menuBarManager.aboutButton;
        if (!about.isShown()) {
            Session.tapMenuButton(host, session);
        }
        about.performClick();
        test = openNetworkTest(host);
        test.runTestsButton.performClick();
        long end = System.currentTimeMillis() + 40000;
        while (test.overallRatingText.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertEquals(host.describe(), View.VISIBLE, test.overallRatingText.getVisibility());
        host.run(200);

        String token = NuboParams.getInstance().loginToken;
        Map<String, String> validate = mgmt.lastRequest("/validate");
        assertEquals("", validate.get("username"));
        assertTrue("each probe of the latency test was answered", gateway.probes() >= 5);
        assertTrue(test.latencyText.getText().toString(),
                test.latencyText.getText().toString().matches("Average latency: \\d+ ms"));
        assertEquals("GET", mgmt.lastRequest("/html/player/10MB.dat").get(":method"));
        assertTrue(test.downloadText.getText().toString(),
                test.downloadText.getText().toString().matches("Download: [\\d.]+ (Mbps|Kbps)"));
        Map<String, String> upload = mgmt.lastRequest("/file/uploadDummyFile");
        assertEquals("POST", upload.get(":method"));
        assertEquals(token, upload.get("loginToken"));
        assertTrue(test.uploadText.getText().toString(),
                test.uploadText.getText().toString().matches("Upload: [\\d.]+ (Mbps|Kbps)"));
        // On the loopback the latency, download and upload are all far beyond the top marks.
        assertEquals("Excellent", test.overallRatingText.getText().toString());
        assertTrue(test.runTestsButton.isEnabled());
    }

    /** On the settings screen that just opened, taps the "Network test" row (scrolling down to it). */
    private static NetworkTest openNetworkTest(Host host) {
        SettingsActivity settings = host.waitFor(SettingsActivity.class, 5000);
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView list = fragment.getListView();
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(android.R.id.title);
                if (title != null && row.isShown() && "Network test".contentEquals(title.getText())) {
                    row.performClick();
                    return host.waitFor(NetworkTest.class, 5000);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            host.run(100);
        }
        throw new AssertionError("no settings row \"Network test\"\n" + host.describe());
    }

    private static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
