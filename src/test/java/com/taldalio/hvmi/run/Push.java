package com.taldalio.hvmi.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The push services' part, as they reach the app: Firebase hands the app's MESSAGING_EVENT service (found in the
 * manifest) the intent it received (the library builds the RemoteMessage from its extras), and the NCM app sends its
 * broadcasts and starts the service it was given. Also reads the notifications the app posted.
 */
public final class Push {
    private static int messageId;

    private Push() {
    }

    /** An FCM data message: key, value, key, value ... */
    public static void fcm(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:" + (++messageId)).putExtra("from", "1000");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        fcmService().handleIntent(intent);
    }

    /** Firebase's new registration token. */
    public static void fcmToken(String token) {
        fcmService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private static FirebaseMessagingService fcmService() {
        return (FirebaseMessagingService) Robolectric.buildService(manifestService("com.google.firebase.MESSAGING_EVENT"))
                .create().get();
    }

    /** The NCM app's broadcast (explicit, as NCM sends to the receiver class the app registered). */
    public static void ncmBroadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setClassName(app, "com.taldalio.ncm.NCMBroadcastReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The NCM app starts the service the manifest offers for the intent's action. */
    public static void ncmService(Intent intent) {
        Robolectric.buildService(manifestService(intent.getAction()), intent).create().startCommand(0, 1);
    }

    private static Class<? extends Service> manifestService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0);
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " services for " + action + " in the manifest");
        }
        try {
            return Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's notification with this id, or null. */
    public static Notification shown(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The group summary the app posts once more than one notification is shown, or null. */
    public static Notification summary() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("nubo_group", 0);
    }

    public static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    public static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
