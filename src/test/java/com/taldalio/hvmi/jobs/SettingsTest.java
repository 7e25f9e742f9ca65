package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.login.AboutDevice;
import com.taldalio.login.EnterPasscode;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.LoginMenuBar;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Settings (SettingsActivity), opened from the session's menu bar (its about button) or, before activation, from the
 * login screens' menu bar: About lists the device and server details; Send logs posts the log files to the
 * tracking URL the validate reply gave; Log out tells the management server and returns to the login; a new
 * resolution or frame rate is confirmed first, then logs out with the device cache reset (deleteCacheDeviceData=Y),
 * and the next session's player login carries the frame rate; the management URL and the session timeout apply to
 * the next calls. Refused: a session timeout out of its bounds, a management URL without a scheme; Log out is not
 * offered before login.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void settingsFromTheGreetingAndFromTheSession() throws Exception {
        Host host = Activation.launch(mgmt);
        // A product setting the app fills from R.bool.canSetSessionTimeout (false in this build).
        NuboParams.getInstance().sessionTimeoutEnabled = true;
        String dc2 = mgmt.url() + "/dc2";

        // Before activation: no log out; a timeout out of its bounds and a URL without a scheme are refused.
        SettingsActivity settings = openSettings(host, host.waitFor(GreetingActivity.class, 20000));
        assertNull("no log out before login", row(host, settings, "Log out", false));
        tap(host, settings, "Session timeout (minutes)");
        type(host, "3");
        AlertDialog refused = latestAlert();
        assertEquals("Enter a number between 5 and 1440", message(refused));
        press(host, refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals("30", summary(host, settings, "Session timeout (minutes)"));
        tap(host, settings, "Management server");
        type(host, "127.0.0.1:1");
        assertEquals(mgmt.url(), NuboParams.getInstance().getMgmtUrl());

        // A timeout within the bounds and another management URL apply to the next calls.
        tap(host, settings, "Session timeout (minutes)");
        type(host, "45");
        tap(host, settings, "Management server");
        type(host, dc2);
        assertEquals("45", summary(host, settings, "Session timeout (minutes)"));
        assertEquals(dc2, summary(host, settings, "Management server"));
        settings.onBackPressed();
        NuboClientActivity session = Session.start(host, mgmt, gateway);
        assertEquals("/dc2", mgmt.lastRequest("/activate").get(":prefix"));
        assertEquals("/dc2", mgmt.lastRequest("/validate").get(":prefix"));
        assertEquals("45", mgmt.lastRequest("/validate").get("sessionTimeout"));

        // About, from the session's menu.
        settings = openSettings(host, session);
        tap(host, settings, "About");
        Map<String, String> about = rows(host, host.waitFor(AboutDevice.class, 5000));
        assertEquals(mgmt.lastRequest("/validate").get("deviceid"), about.get("Device ID"));
        assertEquals(Session.EMAIL, about.get("User name"));
        assertEquals(dc2, about.get("Management server"));
        assertEquals(Build.VERSION.RELEASE, about.get("Android version"));
        assertEquals(Build.MODEL, about.get("Model"));
        assertEquals(mgmt.lastRequest("/validate").get("playerVersion"), about.get("Version").split(" ")[0]);
        host.current().onBackPressed();
        settings = host.waitFor(SettingsActivity.class, 5000);

        // Send logs: the log files go to the tracking URL of the validate reply.
        tap(host, settings, "Send logs");
        assertEquals("Sending logs", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && mgmt.tracked().isEmpty(); i++) {
            host.run(50);
        }
        JSONObject sent = new JSONObject(mgmt.tracked().get(0)).getJSONObject("eventData");
        assertEquals("clientLogs", sent.getString("type"));
        assertTrue(sent.getJSONObject("other").getJSONArray("logFiles").length() > 0);

        // Log out: the server ends the session and the user logs in again.
        String token = NuboParams.getInstance().loginToken;
        tap(host, settings, "Log out");
        assertEquals("Logging out", ShadowToast.getTextOfLatestToast());
        Session.enterPasscode(host, Session.PASSCODE);
        Map<String, String> logout = mgmt.lastRequest("/logoutUser");
        assertEquals("/dc2", logout.get(":prefix"));
        assertEquals(token, logout.get("loginToken"));
        assertEquals("N", logout.get("deleteCacheDeviceData"));
        assertNull("the session ended", mgmt.findSession(session.sessionId));
        session = awaitSession(host);

        // A new frame rate: Cancel on the confirmation keeps it and the login; OK logs out with the cache reset,
        // and the next session asks the gateway for it.
        settings = openSettings(host, session);
        tap(host, settings, "Frame rate");
        choose(host, "High");
        AlertDialog confirm = latestAlert();
        assertEquals("Changing the frame rate logs you out.", message(confirm));
        press(host, confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("server", preference("frame_rate"));
        assertEquals(token, mgmt.lastRequest("/logoutUser").get("loginToken"));
        token = NuboParams.getInstance().loginToken;
        tap(host, settings, "Frame rate");
        choose(host, "High");
        press(host, latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("high", preference("frame_rate"));
        Session.enterPasscode(host, Session.PASSCODE);
        assertEquals(token, mgmt.lastRequest("/logoutUser").get("loginToken"));
        assertEquals("Y", mgmt.lastRequest("/logoutUser").get("deleteCacheDeviceData"));
        session = awaitSession(host);
        List<GatewayStandIn.Login> logins = gateway.logins();
        assertEquals(1, logins.get(0).frameRate);
        assertEquals(4, logins.get(logins.size() - 1).frameRate);

        // A new resolution: the same confirmation, then log out with the cache reset.
        token = NuboParams.getInstance().loginToken;
        settings = openSettings(host, session);
        tap(host, settings, "Resolution");
        choose(host, "Normal");
        confirm = latestAlert();
        assertEquals("Changing the resolution logs you out.", message(confirm));
        press(host, confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("normal", preference("density"));
        host.waitFor(EnterPasscode.class, 10000);
        assertEquals(token, mgmt.lastRequest("/logoutUser").get("loginToken"));
        assertEquals("Y", mgmt.lastRequest("/logoutUser").get("deleteCacheDeviceData"));
    }

    /** The session the passcode opened, once the gateway's window shows. */
    private static NuboClientActivity awaitSession(Host host) {
        NuboClientActivity session = host.waitFor(NuboClientActivity.class, 15000);
        Session.awaitShown(host, session);
        return session;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens Settings from the session's menu bar: the floating button, then the about button. */
    private static SettingsActivity openSettings(Host host, NuboClientActivity session) {
        View about = session.menuBarManager.aboutButton;
        if (!about.isShown()) {
            Session.tapMenuButton(host, session);
        }
        assertTrue(about.isShown());
        about.performClick();
        return host.waitFor(SettingsActivity.class, 5000);
    }

    /** Opens Settings from the greeting's menu bar: the menu button, then the about button. */
    private static SettingsActivity openSettings(Host host, GreetingActivity greeting) {
        LoginMenuBar bar = findMenuBar(greeting.getWindow().getDecorView());
        bar.findViewById(R.id.open_menu_btn).performClick();
        assertTrue(bar.aboutButton.isShown());
        bar.aboutButton.performClick();
        return host.waitFor(SettingsActivity.class, 5000);
    }

    private static LoginMenuBar findMenuBar(View view) {
        if (view instanceof LoginMenuBar) {
            return (LoginMenuBar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LoginMenuBar found = findMenuBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the settings row with this title (scrolling the list to it). */
    private static void tap(Host host, SettingsActivity settings, String title) {
        row(host, settings, title, true).performClick();
        host.run(300);
    }

    /** The summary line of the settings row with this title. */
    private static String summary(Host host, SettingsActivity settings, String title) {
        return ((TextView) row(host, settings, title, true).findViewById(android.R.id.summary)).getText().toString();
    }

    /** The shown row of the settings list with this title, scrolling down to it; null (or a failure) if none. */
    private static View row(Host host, SettingsActivity settings, String title, boolean required) {
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView list = fragment.getListView();
        list.scrollToPosition(0);
        host.run(100);
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView found = row.findViewById(android.R.id.title);
                if (found != null && row.isShown() && title.contentEquals(found.getText())) {
                    return row;
                }
            }
            if (!list.canScrollVertically(1)) {
                break;
            }
            list.scrollBy(0, list.getHeight() / 2);
            host.run(100);
        }
        if (required) {
            throw new AssertionError("no settings row \"" + title + "\"\n" + host.describe());
        }
        return null;
    }

    /** Picks the entry whose label starts with label in the list dialog a list setting opened. */
    private static void choose(Host host, String label) {
        ListView list = latestAlert().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item instanceof TextView && ((TextView) item).getText().toString().startsWith(label)) {
                list.performItemClick(item, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                host.run(300);
                return;
            }
        }
        throw new AssertionError("no entry \"" + label + "\"\n" + host.describe());
    }

    /** Types into the text dialog a text setting opened, then OK. */
    private static void type(Host host, String text) {
        AlertDialog dialog = latestAlert();
        EditText field = dialog.findViewById(android.R.id.edit);
        field.setText(text);
        press(host, dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a button of the dialog (the dialog runs its listener from the main looper). */
    private static void press(Host host, AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        host.run(300);
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** A value the settings keep in the app's default preferences. */
    private static String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .getString(key, null);
    }

    /** The About screen's rows, title to value, scrolling through its list. */
    private static Map<String, String> rows(Host host, AboutDevice about) {
        Map<String, String> rows = new LinkedHashMap<>();
        ListView list = about.listView;
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            host.run(50);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            rows.put(((TextView) row.findViewById(R.id.nameTV)).getText().toString(),
                    ((TextView) row.findViewById(R.id.valueTV)).getText().toString());
        }
        return rows;
    }
}
