package com.taldalio.hvmi.jobs;

import static com.taldalio.hvmi.run.Push.shown;
import static com.taldalio.hvmi.run.Push.text;
import static com.taldalio.hvmi.run.Push.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.util.Base64;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Push;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * FCM push: Firebase's new token is stored and goes with the activation and the validation (getClientConf
 * regid); email pushes become one stacked email notification; a push whose type is not a number still shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmPushTest {
    private static final String MAIL = "com.example.mail";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser("ann@example.com", "Ann", "Lee", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void tokenGoesWithValidationAndEmailsStack() {
        Host host = Activation.launch(mgmt);
        host.waitFor(com.taldalio.login.GreetingActivity.class, 20000);
        Push.fcmToken("tok:en-1");
        Activation.activateByEmail(host, mgmt, "ann@example.com");
        String regId = "base64" + Base64.encodeToString("tok:en-1".getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals(regId, mgmt.lastRequest("/activate").get("regid"));
        assertEquals(regId, mgmt.lastRequest("/getClientConf").get("regid"));

        Push.fcm("type", "0", "title", "Alice", "notifyLocation", "Lunch?", "nuboPackageID", MAIL);
        Notification first = shown(MAIL.hashCode());
        assertEquals("Email from Alice", title(first));
        assertEquals("Lunch?", text(first));
        assertEquals("ACTION_NUBO_NOTIFICATION", org.robolectric.Shadows.shadowOf(first.contentIntent).getSavedIntent().getAction());

        Push.fcm("type", "0", "title", "Bob", "notifyLocation", "Report", "nuboPackageID", MAIL);
        Notification stacked = shown(MAIL.hashCode());
        assertEquals("2 Email messages", title(stacked));
        assertArrayEquals(new CharSequence[]{"Email from Bob", "Email from Alice"},
                stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // a type that is not a number: the notification still shows, as a plain one
        Push.fcm("type", "mail", "title", "Carol", "notifyLocation", "Hi", "nuboPackageID", "com.example.other");
        assertEquals("Carol", title(shown("com.example.other".hashCode())));
        assertNull(shown("com.example.other".hashCode()).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }
}
