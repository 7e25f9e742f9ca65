package com.taldalio.hvmi.jobs;

import static com.taldalio.hvmi.run.Push.fcm;
import static com.taldalio.hvmi.run.Push.shown;
import static com.taldalio.hvmi.run.Push.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;
import com.taldalio.hvmi.run.StandIns;
import com.taldalio.util.NotifDeleteReceiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * What the user does with a notification: a tap opens the app, which hands the notification's package and key to
 * the session (gateway command 23 once it is connected), and the group summary shown beside two carries the newest
 * key; a platform-app notification swiped away is queued for the gateway (command 21); declining an incoming call
 * sends /declineCall with the login token. A delete broadcast without the notification's key is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    private static final int QUEUED = 21, NOTIFICATION = 23;
    @Rule
    public final StandIns standIns = new StandIns();
    private final MgmtStandIn mgmt = standIns.mgmt;
    private final GatewayStandIn gateway = standIns.gateway;

    @Test
    public void tapDeleteAndDeclineReachTheSessionAndTheServer() throws Exception {
        fcm("type", "6", "title", "Mail", "notifyLocation", "1 new", "nuboPackageID", "com.example.mail,K5");
        fcm("type", "6", "title", "News", "notifyLocation", "1 new", "nuboPackageID", "com.example.news,K6");
        // two shown: the group summary's tap hands on the newest one's key too
        assertEquals("K6", shadowOf(summary().contentIntent).getSavedIntent().getStringExtra("keyHash"));
        // the user taps it: the system starts the activity its PendingIntent names
        Intent tap = shadowOf(shown("K5".hashCode()).contentIntent).getSavedIntent();
        Activation.useMgmt(RuntimeEnvironment.getApplication(), mgmt.url());
        Host host = new Host();
        host.start(tap);
        Session.start(host, mgmt, gateway);
        String[] handed = strings(await(host, NOTIFICATION, 1).get(0));
        assertEquals("com.example.mail", handed[0]);
        assertEquals("K5", handed[1]);

        fcm("type", "6", "title", "Chat", "notifyLocation", "2 new", "nuboPackageID", "com.example.chat,K8");
        Notification chat = shown("K8".hashCode());
        // a delete broadcast without the key is dropped
        host.app.sendBroadcast(new Intent(host.app, NotifDeleteReceiver.class).setAction("NOTIF_DELETE_ACTION")
                .putExtra("nuboPackageID", "com.example.chat"));
        send(chat.deleteIntent);
        gateway.sendAlive();
        List<GatewayStandIn.Record> queued = await(host, QUEUED, 1);
        gateway.sendAlive();
        host.run(500);
        assertEquals(1, gateway.records(QUEUED).size());
        String[] deleted = strings(queued.get(0));
        assertEquals("com.example.chat", deleted[0]);
        assertEquals("K8", deleted[1]);

        // a call rings while the session is in the background; the user declines it
        host.toBackground();
        fcm("type", "5", "title", "RING", "notifyLocation", "+15550100");
        Notification call = shown(5);
        assertNotNull(call);
        send(call.actions[0].actionIntent);
        Map<String, String> declined = null;
        for (int i = 0; i < 100 && declined == null; i++) {
            host.run(50);
            declined = mgmt.lastRequest("/declineCall");
        }
        assertNotNull("no /declineCall", declined);
        assertFalse(declined.get("loginToken").isEmpty());
        assertEquals(mgmt.lastRequest("/startsession").get("loginToken"), declined.get("loginToken"));
        assertNull(shown(5));
    }

    /** The system sends the notification's PendingIntent (a broadcast here). */
    private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<GatewayStandIn.Record> await(Host host, int cmd, int count) {
        long end = System.currentTimeMillis() + 8000;
        while (gateway.records(cmd).size() < count && System.currentTimeMillis() < end) {
            host.run(50);
        }
        List<GatewayStandIn.Record> found = gateway.records(cmd);
        assertEquals("records of command " + cmd, count, found.size());
        return found;
    }

    /** The two String arguments of a record without a short parameter (each: boolean false + UTF). */
    private static String[] strings(GatewayStandIn.Record record) throws IOException {
        DataInputStream in = record.in();
        String[] values = new String[2];
        for (int i = 0; i < 2; i++) {
            assertFalse("null string", in.readBoolean());
            values[i] = in.readUTF();
        }
        assertEquals("nothing after the two strings", 0, in.available());
        return values;
    }
}
