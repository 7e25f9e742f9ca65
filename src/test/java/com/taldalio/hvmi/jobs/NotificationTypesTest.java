package com.taldalio.hvmi.jobs;

import static com.taldalio.hvmi.run.Push.fcm;
import static com.taldalio.hvmi.run.Push.shown;
import static com.taldalio.hvmi.run.Push.summary;
import static com.taldalio.hvmi.run.Push.text;
import static com.taldalio.hvmi.run.Push.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.taldalio.login.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each push type NotificationHelper handles, as FCM delivers them to an app that is not running: calendar, instant
 * message, incoming call (answer and decline, then hang-up), platform app (with its delete intent), remove one,
 * session ended (by the system: nothing shown; by the user: a notification) and activation.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTypesTest {

    @Test
    public void eachTypeGetsItsNotification() {
        fcm("type", "1", "title", "Standup", "notifyLocation", "Room 4", "notifyTime", "10:00", "nuboPackageID", "com.example.calendar");
        Notification calendar = shown("com.example.calendar".hashCode());
        assertEquals("Standup at Room 4", title(calendar));
        assertEquals("10:00", text(calendar));
        assertEquals(R.drawable.calendar, calendar.getSmallIcon().getResId());

        fcm("type", "2", "title", "Bob", "notifyLocation", "See you", "nuboPackageID", "com.example.chat,K7");
        assertEquals("Bob", title(shown("K7".hashCode())));
        assertEquals(R.drawable.whatsaapnubo, shown("K7".hashCode()).getSmallIcon().getResId());

        fcm("type", "5", "title", "RING", "notifyLocation", "+15550100");
        Notification call = shown(5);
        assertEquals("Incoming Phone Call", title(call));
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Decline", call.actions[0].title.toString());
        assertEquals("Answer", call.actions[1].title.toString());
        Intent decline = shadowOf(call.actions[0].actionIntent).getSavedIntent();
        assertEquals("DECLINE_CALL_ACTION", decline.getAction());
        assertEquals("com.taldalio.util.NotifDeleteReceiver", decline.getComponent().getClassName());
        Intent answer = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        assertEquals("ACTION_NUBO_NOTIFICATION", answer.getAction());
        assertEquals(5, answer.getIntExtra("notificationType", -1));
        fcm("type", "5", "title", "HANGUP");
        assertNull(shown(5));

        fcm("type", "6", "title", "Chat", "notifyLocation", "2 new", "nuboPackageID", "com.example.app,K9");
        Notification platform = shown("K9".hashCode());
        assertEquals("platform", platform.category);
        Intent deleted = shadowOf(platform.deleteIntent).getSavedIntent();
        assertEquals("NOTIF_DELETE_ACTION", deleted.getAction());
        assertEquals("K9", deleted.getStringExtra("keyHash"));
        assertEquals("com.example.app", deleted.getStringExtra("nuboPackageID"));
        assertEquals("K9", shadowOf(platform.contentIntent).getSavedIntent().getStringExtra("keyHash"));
        fcm("type", "7", "nuboPackageID", "com.example.app,K9");
        assertNull(shown("K9".hashCode()));

        fcm("type", "6", "title", "Chat", "notifyLocation", "3 new", "nuboPackageID", "com.example.app,K9");
        fcm("type", "7", "nuboPackageID", "ALL", "notifyLocation", "sessionClosedBySystem");
        assertNull(shown("K9".hashCode()));
        assertNull(shown("ALL".hashCode()));
        assertNotNull(shown("K7".hashCode()));
        fcm("type", "7", "nuboPackageID", "ALL", "notifyLocation", "sessionClosedByUser");
        assertEquals("The session was closed by the user", title(shown("ALL".hashCode())));

        fcm("type", "-2", "title", "Activate this device", "notifyLocation", "Tap to continue");
        Notification activation = shown(-2);
        assertEquals("Nubo Player Activation", activation.tickerText.toString());
        assertEquals("Tap to continue", text(activation));
        // with more than one shown, a group summary (tag "nubo_group", id 0) opens the app
        PendingIntent summary = summary().contentIntent;
        assertEquals("ACTION_NUBO_NOTIFICATION", shadowOf(summary).getSavedIntent().getAction());
        // a mail with no package id takes id 0 (its type) and stays beside the summary
        fcm("type", "0", "title", "Alice", "notifyLocation", "Hi");
        assertEquals("Email from Alice", title(shown(0)));
        assertNotNull(summary());
    }
}
