package com.taldalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import app.client.support2.NotificationHelper;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.hvmi.run.Host;
import com.taldalio.login.WelcomeScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MgmtStandIn;

/** ClientApp's public calls, made the way a host app makes them, with the management server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppTest {
    /** A host app's own activity that replaces the library's welcome screen (only named, never started). */
    public static class HostWelcome extends Activity {
    }

    @Rule
    public final TemporaryFolder shared = new TemporaryFolder();
    private final MgmtStandIn mgmt = new MgmtStandIn();
    private Application app;

    @Before
    public void freshApp() throws Exception {
        // the library keeps its state in static singletons; each test starts as a new process does
        ClientApp.instance = null;
        NuboParams.instance = null;
        ConfigResolver.instance = null;
        NotificationHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        ClientApp.init(app);
        mgmt.start(0);
    }

    @After
    public void stopServer() {
        mgmt.stop();
    }

    @Test
    public void startOpensTheHostsWelcomeScreenOrGoesBackToTheRunningSession() {
        Map<String, Object> params = new HashMap<>();
        Map<Class<?>, Class<?>> customActivities = new HashMap<>();
        customActivities.put(WelcomeScreen.class, HostWelcome.class);
        params.put("customActivities", customActivities);
        ClientApp.getInstance().start(params);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HostWelcome.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a session left running in this process: the login token validate gave, and the session id that
        // SessionStartCallback keeps while the session runs (set here; the session itself is not started)
        StandInUser.login(mgmt);
        NuboParams.getInstance().gatewaySessionId = "session-of-this-process";
        ClientApp.getInstance().start(null);
        assertEquals(NuboClientActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationTapCancelsItsNotificationAndKeepsItsAppAndKey() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        notifications.notify(7, shown);
        notifications.notify(8, shown);
        ClientApp client = ClientApp.getInstance();

        client.handleNotificationIntent(tap(7, 3, "com.example.mail", "k1"));
        assertNull(shadowOf(notifications).getNotification(7));
        assertNotNull(shadowOf(notifications).getNotification(8));
        assertEquals(3, client.notificationType);
        assertEquals("com.example.mail", client.nuboPackageId);
        assertEquals("k1", client.keyHash);

        // another action is no notification tap
        client.handleNotificationIntent(tap(8, 4, "com.example.other", "k2").setAction(Intent.ACTION_VIEW));
        assertNotNull(shadowOf(notifications).getNotification(8));
        assertEquals("com.example.mail", client.nuboPackageId);

        // id 0 cancels every notification; no type and keyHash "0" keep what the last tap set
        client.handleNotificationIntent(tap(0, -1, null, "0"));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(3, client.notificationType);
        assertEquals("k1", client.keyHash);
    }

    private static Intent tap(int id, int type, String packageId, String keyHash) {
        Intent intent = new Intent("ACTION_NUBO_NOTIFICATION").putExtra("NUBO_NOTIFICATION_ID", id).putExtra("keyHash", keyHash);
        if (type >= 0) {
            intent.putExtra("notificationType", type);
        }
        return packageId == null ? intent : intent.putExtra("nuboPackageID", packageId);
    }

    @Test
    public void sharedFileIsUploadedToTheManagementServer() throws Exception {
        StandInUser.activate(mgmt);
        File file = shared.newFile("report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("quarterly report".getBytes("UTF-8"));
        }
        ClientApp.getInstance().uploadIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));

        Host host = new Host();
        host.start(shadowOf(app).getNextStartedActivity());
        for (int i = 0; i < 100 && mgmt.uploads().isEmpty(); i++) {
            host.run(100);
        }
        assertEquals(1, mgmt.uploads().size());
        MgmtStandIn.Upload upload = mgmt.uploads().get(0);
        assertEquals(StandInUser.EMAIL, upload.email);
        assertEquals("report.txt", upload.name);
        assertEquals(file.length(), upload.size);
    }

    @Test
    public void paramsSetByTheHostAppSurviveARestart() {
        byte[] biometricToken = {3, 1, 4, 1, 5, 9, 2, 6};
        ClientApp.Params.setEmail("lee@example.com");
        ClientApp.Params.save();
        ClientApp.Params.setFidoUserPreference(ClientApp.Params.FIDO_USER_PREFERENCES_OTP);
        ClientApp.Params.setBiometricEncodedToken(biometricToken);

        NuboParams.instance = null;
        ConfigResolver.instance = null;
        assertEquals("lee@example.com", ClientApp.Params.getEmail());
        assertEquals(ClientApp.Params.FIDO_USER_PREFERENCES_OTP, ClientApp.Params.getFidoUserPreference());
        assertArrayEquals(biometricToken, ClientApp.Params.getBiometricEncodedToken());
    }

    @Test
    public void serviceCallsReachTheManagementServer() throws Exception {
        String token = StandInUser.login(mgmt);
        // init took the version text from the package; activation sends it as playerVersion
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                mgmt.lastRequest("/activate").get("playerVersion"));
        mgmt.setPasscode(StandInUser.EMAIL, "123456");

        assertEquals(1, reached("/checkPasscode", token, StandInUser.reply(cb -> ClientApp.Service.checkPasscode(cb, "123456"))));
        reached("/checkOtpAuth", token, StandInUser.reply(cb -> ClientApp.Service.checkOtpAuth(cb, "654321")));
        assertEquals("654321", mgmt.lastRequest("/checkOtpAuth").get("OTPCode"));
        assertEquals(1, reached("/resendOtpCode", token, StandInUser.reply(ClientApp.Service::resendOtpCode)));
        assertEquals(1, reached("/checkBiometric", token, StandInUser.reply(cb -> ClientApp.Service.checkBiometric("bio-1", cb))));
        reached("/checkFidoAuth", token, StandInUser.reply(ClientApp.Service::checkFidoAuth));
        JSONObject sdkState = new JSONObject().put("state", 1);
        reached("/checkFidoAuth", token, StandInUser.reply(cb -> ClientApp.Service.checkFidoAuth(cb, "auth", "hash", sdkState)));
        assertEquals("POST", mgmt.lastRequest("/checkFidoAuth").get(":method"));
        reached("/reregisterFidoAuth", token, StandInUser.reply(cb -> ClientApp.Service.reregisterFidoAuth(cb, "reset")));
        assertEquals(1, reached("/resetPasscode", token, StandInUser.reply(ClientApp.Service::resetPasscodeWipe)));

        JSONObject body = new JSONObject().put("packageName", "com.example.mail");
        assertNotNull(StandInUser.reply(cb -> ClientApp.Service.clientAPICall("getResource", body, cb)));
        assertEquals("/client", mgmt.lastRequest("/getResource").get(":prefix"));
        assertEquals(body.toString(), mgmt.lastRequest("/getResource").get(":body"));

        assertEquals(1, reached("/logoutUser", token, StandInUser.reply(ClientApp.Service::logoutUser)));
    }

    /** Asserts that the call came to the management URL's endpoint with the login token; returns the reply's status. */
    private int reached(String endpoint, String token, JSONObject reply) {
        assertNotNull(endpoint + " gave no reply", reply);
        Map<String, String> request = mgmt.lastRequest(endpoint);
        assertNotNull(endpoint + " never reached the management server", request);
        assertEquals("", request.get(":prefix"));
        assertEquals(token, request.get("loginToken"));
        return reply.optInt("status", -100);
    }
}
