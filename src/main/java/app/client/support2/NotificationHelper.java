/*
 * Turns push payloads, maps of string fields, into system notifications. handleNotification reads
 * the type, package id and sound and vibrate flags, then picks a title, text, icon and intents for
 * each type. It either posts the incoming-call notification itself or hands the fields to
 * buildNotification, then makes sure a channel exists through createChannel and posts the result.
 * Email stacking state is kept in the NuboParams singleton and updated on each email build. The
 * launch intent is cached once in launchIntent and copied for every use. Channel ids encode sound,
 * vibrate and category, so each combination gets a channel with its own settings.
 */
package app.client.support2;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;
import com.taldalio.util.NotifDeleteReceiver;

import java.util.Map;

/**
 * <p>
 * NotificationHelper
 * </p>
 *
 * <p>
 * Builds the notification of different nubo pushes.
 * </p>
 */

public final class NotificationHelper {

    private static final String TAG = "NotificationService";

    public static NotificationHelper instance;
    public final NotificationManager notificationManager;
    public final Context context;
    /**
     * Appended to the email count to form the stacked title, e.g. a count of 3 gives "3 messages".
     * handleNotification sets it to " Email messages" for type 0 and nothing in this class sets it
     * back.
     */
    public String messageSuffix = " messages";
    /**
     * Filled lazily by getLaunchIntent. That method hands out copies, so this shared instance
     * keeps only the base action, flags and category changes.
     */
    public Intent launchIntent = null;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.
                NOTIFICATION_SERVICE);
    }


    /**
     * Builds a notification without posting it. For type 0 it also advances the email stack kept
     * in NuboParams, so each type 0 call counts as one new email. Other types use the title as
     * given. Category and group are applied only from Lollipop, and the channel id only from Oreo.
     */
    public Notification buildNotification(Context context,
                                          int appIcon,
                                          PendingIntent intent,
                                          PendingIntent deleteIntent,
                                          long when,
                                          int notificationType,
                                          final String title,
                                          String text,
                                          String ticker,
                                          String category,
                                          String channelId) {

        // Stays the raw title unless the email stacking below replaces it with "Email from ..." or
        // a count title.
        String mContentTitle = title;
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        NuboParams nuboParams = NuboParams.getInstance();

        // Email notifications are stacked: the last senders are kept as inbox lines
        if (notificationType == 0) {

            // The stored count selects the stack shape. Trace: the first email from A gives count
            // 1 and the title "Email from A". A second from B gives count 2, lines B then A, and a
            // count title. A third from C gives lines C, B, A, then firstNotif becomes B and
            // secondNotif C. Only the two latest earlier senders are ever remembered.
            switch (nuboParams.notificationCount) {
                case 0:
                    if (notificationType != -2) {
                        mContentTitle = "Email from " + title;
                        nuboParams.firstNotif = title;
                        nuboParams.notificationCount++;
                    }
                    break;
                case 1:
                    nuboParams.notificationCount++;
                    nuboParams.secondNotif = title;
                    inboxStyle.addLine("Email from " + title);
                    inboxStyle.addLine("Email from " + nuboParams.firstNotif);
                    mContentTitle = nuboParams.notificationCount + messageSuffix;
                    break;
                default:
                    nuboParams.notificationCount++;
                    inboxStyle.addLine("Email from " + title);
                    inboxStyle.addLine("Email from " + nuboParams.secondNotif);
                    inboxStyle.addLine("Email from " + nuboParams.firstNotif);
                    nuboParams.firstNotif = nuboParams.secondNotif;
                    nuboParams.secondNotif = title.toString();
                    mContentTitle = nuboParams.notificationCount + messageSuffix;
                    break;
            }
            // Saves the updated counter and sender fields through NuboParams after each email,
            // whichever branch ran.
            nuboParams.saveLoginDetails();

        }

        // setShowWhen(true) with the passed time shows when the push was handled, since
        // handleNotification passes the current time.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(mContentTitle)
                .setContentText(text)
                .setSmallIcon(appIcon)
                .setTicker(ticker)
                .setContentIntent(intent)
                .setDeleteIntent(deleteIntent)
                .setShowWhen(true)
                .setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(category);
            // Every notification built here joins "nubo_group", the same key that the group
            // summary posted by handleNotification uses.
            builder.setGroup("nubo_group");
        }

        if (notificationType == 0) {
            // Only email uses the inbox style. For the first email no lines were added, so the
            // expanded view has nothing extra.
            builder.setStyle(inboxStyle);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later the channel must exist before posting. handleNotification calls
            // createChannel with this same id before notify.
            builder.setChannelId(channelId);
        }



        return builder.build();

    }

    /**
     * Builds the launcher intent once and returns a copy. It is retagged with a custom action,
     * loses the launcher category, and gains single-top and new-task flags, so a tap reuses the
     * top activity and can be started from a non-activity context.
     */
    public Intent getLaunchIntent() {
        if (launchIntent == null) {
            synchronized (this) {
                String packageName = context.getPackageName();
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(
                        packageName);
                launchIntent.setAction("ACTION_NUBO_NOTIFICATION");
                launchIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // Each caller gets its own copy of the cached launch intent
        return new Intent(launchIntent);
    }


    /**
     * Cancels each active notification whose category is "call", which matches the CATEGORY_CALL
     * set on the incoming-call notification. getActiveNotifications exists only from Marshmallow,
     * so on older versions nothing is cancelled.
     */
    public void cancelCallNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] statusNotifications = notificationManager.getActiveNotifications();

            for (int i = 0; i < statusNotifications.length; i++) {

                StatusBarNotification notification = statusNotifications[i];
                if ("call".equals(notification.getNotification().category)) {
                    Log.i(TAG, "Delete call notifcation with id " + notification.getId());
                    // cancel(id) uses a null tag, matching notifications posted with notify(id,
                    // notification) as the call one is.
                    notificationManager.cancel(notification.getId());
                }
            }
        }
    }

    /**
     * Removes every notification this app has posted.
     */
    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Creates the channel only if no channel with that id exists yet. An existing channel keeps
     * its first settings even when sound, vibrate or soundUri differ, which is why callers build
     * sound and vibrate into the id. Before Oreo there are no channels and the method does
     * nothing.
     */
    public void createChannel(String channelId, boolean sound, boolean vibrate, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {
                Log.d("nubo.Debugger", "Creating nottification channel for: " + channelId);

                // Sound on gives IMPORTANCE_HIGH, e.g. "nubo_true_false_nubo". Sound off gives
                // IMPORTANCE_LOW, which posts without sound.
                int importance = (sound) ? NotificationManager.IMPORTANCE_HIGH :
                        NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mNotificationChannel = new NotificationChannel(channelId,
                        "Nubo", importance);
                mNotificationChannel.setDescription("Nubo Notifications");
                mNotificationChannel.enableLights(true);
                mNotificationChannel.setLightColor(Color.RED);
                mNotificationChannel.enableVibration(vibrate);
                mNotificationChannel.setVibrationPattern(new long[]{400, 400, 400, 400});

                // A null soundUri leaves the channel's default sound. The call path passes its
                // ringtone with alarm usage.
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    mNotificationChannel.setSound(soundUri, audioAttributes);
                }


                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        }

    }

    /**
     * Entry point for one push payload, read as String values under keys such as "type",
     * "nuboPackageID", "title", "notifyLocation", "enableSound" and "enableVibrate". Exceptions
     * raised after the launch intent is prepared are caught and logged at the end, so a bad
     * payload drops only that notification.
     */
    public void handleNotification(Map data) {

        // Initialised first because buildNotification is later handed ClientApp.getAppContext().
        if (!ClientApp.isInitialized()) {
            ClientApp.init(this.context);
        }
        int appIcon = R.drawable.app_icon;

        long when = System.currentTimeMillis();
        // A missing or non-numeric "type" makes parseInt throw NumberFormatException. The type
        // then stays -1 and takes the default branch.
        int notificationType = -1;
        try {
            notificationType = Integer.parseInt((String) data.get("type"));
        } catch (NumberFormatException ignored) {
        }

        String nuboPackageID = (String) data.get("nuboPackageID");
        String title = (String) data.get("title");
        String notifyLocation = "";
        String ticker = "New message from Nubo";

        Log.e(TAG, "handleNotification." +
                " notificationType: " + notificationType +
                ", nuboPackageID: " +
                nuboPackageID +
                ", mContentTitle: " +
                title);


        // Stays "0" unless the package id carries a second, comma-separated part.
        String keyHash = "0";
        // Trace: "pkg,abc" gives package "pkg", keyHash "abc" and id "abc".hashCode(). "pkg" alone
        // gives "pkg".hashCode(). With no package the id is the type number, so such pushes of one
        // type replace each other.
        int notificationID = notificationType;

        // The package id may come as "<package>,<keyHash>"
        if (nuboPackageID != null) {
            // A value with two or more commas splits into more than two parts, so the whole
            // unsplit string is hashed instead.
            String[] nuboParams = nuboPackageID.split(",");

            if (nuboParams != null && nuboParams.length == 2) {
                nuboPackageID = nuboParams[0];
                keyHash = nuboParams[1];
                notificationID = keyHash.hashCode();
            } else {
                notificationID = nuboPackageID.hashCode();
            }
        }

        // A fresh copy for each push, so the categories and extras added below do not carry over
        // to later pushes.
        Intent intent = this.getLaunchIntent();
        intent.putExtra("notificationType", notificationType);
        String enableSound = (String) data.get("enableSound");
        // Only the exact string "1" turns sound or vibration on. An absent, empty or other value
        // means off.
        boolean sound = (!TextUtils.isEmpty(enableSound) &&
                enableSound.equals("1")) ? true : false;

        String enableVibrate = (String) data.get("enableVibrate");
        boolean vibrate = (!TextUtils.isEmpty(enableVibrate) &&
                enableVibrate.equals("1")) ? true : false;

        try {

            // Stays null except for type 6, so only platform notifications report a swipe-away.
            PendingIntent deleteIntent = null;
            // Also ends the channel id, so each category value gets its own channels.
            String category = "nubo";

            switch (notificationType) {
                case -2:
                    ticker = "Nubo Player Activation";
                    title = (String) data.get("title");
                    notifyLocation = (String) data.get("notifyLocation");
                    break;
                // Calendar: the text comes from notifyTime. When that text is non-empty the title
                // gets " at " plus notifyLocation, e.g. "Meeting" and "Room 4" give "Meeting at
                // Room 4".
                case 1:
                    intent.addCategory("calendar");
                    title = (String) data.get("title");
                    String location = (String) data.get("notifyLocation");
                    notifyLocation = (String) data.get("notifyTime");

                    if (!notifyLocation.toString().equals("")) {
                        title = title.toString().concat(" at " + location);
                    }
                    appIcon = R.drawable.calendar;
                    break;
                case 0:
                    intent.addCategory("email");
                    title = (String) data.get("title");
                    notifyLocation = (String) data.get("notifyLocation");
                    // Set before buildNotification reads it to form the stacked count title.
                    messageSuffix = " Email messages";
                    appIcon = R.drawable.email;
                    break;
                // Incoming call. It is ignored while the main activity is in the foreground. A
                // non-RING event clears the call notification and records the connection state.
                // RING posts its own notification with answer and decline actions and returns
                // without reaching the shared path below.
                case 5:
                    String event = (String) data.get("title");
                    Log.i(TAG, "Called VOICE_CALL_TYPE. Event: " + event);

                    if (NuboClientActivity.instance != null && !NuboClientActivity.instance.paused) {
                        Log.i(TAG, "Nubo is running, ignore call notfication");
                        return;
                    }

                    NuboParams nuboParams = NuboParams.getInstance();

                    if (!event.equalsIgnoreCase("RING")) {
                        // Cancels by the same notificationID that RING used, so the end event must
                        // carry the same package id or keyHash.
                        notificationManager.cancel(notificationID);
                        nuboParams.reconnecting = false;
                        nuboParams.lastConnectTime = System.currentTimeMillis();
                        return;
                    }

                    // The power and keyguard checks only log. They do not change what is posted.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        if (!powerManager.isInteractive()) {
                            Log.i(TAG, "Device is not awake..");
                        }
                    }

                    KeyguardManager kgMgr = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (kgMgr != null && kgMgr.isKeyguardLocked()) {
                        Log.i(TAG, "keyguard is locked.");
                    }


                    // Clears any earlier package extra. It is put back only for the SIP package
                    // below.
                    intent.removeExtra("nuboPackageID");
                    nuboParams.reconnecting = true;
                    nuboParams.lastConnectTime = System.currentTimeMillis();
                    notifyLocation = (String) data.get("notifyLocation");

                    try {
                        // The live activity is used as the context when one exists, otherwise the
                        // helper's context.
                        Context notificationContext = context;

                        if (NuboClientActivity.instance != null) {
                            notificationContext = NuboClientActivity.instance;
                        }

                        // For the SIP package the answer intent carries the package and a keyHash
                        // of WAIT_INCOMING_CALL as extras.
                        if ("com.taldalio.sip".equals(nuboPackageID)) {
                            Log.e(TAG, "Open answer call on " +
                                    nuboPackageID);
                            intent.putExtra("nuboPackageID", nuboPackageID);
                            keyHash = "WAIT_INCOMING_CALL";
                            intent.putExtra("keyHash", keyHash);
                        }
                        // Answer and content intents use request codes 0 and 1, so the two
                        // PendingIntents stay separate even if their intents compare equal.
                        PendingIntent answerIntent = PendingIntent.getActivity(notificationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent i = new Intent(notificationContext, NuboClientActivity.class);
                        i.putExtra("notificationType", notificationType);
                        PendingIntent contentIntent = PendingIntent.getActivity(notificationContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        String title1 = "Incoming Phone Call";
                        Intent declineIntent = new Intent(context, NotifDeleteReceiver.class);
                        declineIntent.putExtra("nuboPackageID", nuboPackageID);
                        declineIntent.putExtra("declineCall", "1");
                        declineIntent.setAction("DECLINE_CALL_ACTION");
                        // FLAG_CANCEL_CURRENT replaces any earlier decline PendingIntent for an
                        // equal intent, so the extras always match this call. The same broadcast
                        // is set as the delete intent, so swiping the notification away also
                        // declines.
                        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(notificationContext, 0, declineIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // E.g. sound on and vibrate off give "nubo_true_false_RING". The RING
                        // suffix keeps call channels, which have the ringtone, apart from the
                        // general channels, which are created with a null sound.
                        String channelID = "nubo_" + sound + "_" + vibrate + "_RING";
                        Log.e(TAG, "channelID: " + channelID);

                        // The ringtone from the app's raw resources is set on the builder, which
                        // governs before Oreo, and passed to the channel, which governs from Oreo.
                        Uri sound1 = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pyxis);
                        CharSequence title2 = notificationContext.getText(R.string.answer);

                        SpannableString spannableString2 = new SpannableString(title2);

                        // Action labels are tinted only from API 25. Older versions show plain
                        // text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            int colorInt1 = notificationContext.getColor(R.color.colorAccent);
                            spannableString2.setSpan(new ForegroundColorSpan(colorInt1), 0, spannableString2.length(), 0);
                        }

                        Notification.Action answer = new Notification.Action.Builder(R.drawable.answer, spannableString2, answerIntent).build();

                        CharSequence title3 = notificationContext.getText(R.string.decline);

                        SpannableString spannableString3 = new SpannableString(title3);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            int colorInt = notificationContext.getColor(R.color.redColor);
                            spannableString3.setSpan(new ForegroundColorSpan(colorInt), 0, spannableString3.length(), 0);
                        }

                        Notification.Action decline = new Notification.Action.Builder(R.drawable.hangup, spannableString3, declinePendingIntent).build();

                        // Decline is added before answer, which fixes the order of the two
                        // buttons.
                        Notification.Builder builder = new Notification.Builder(notificationContext)
                                .setContentTitle(title1)
                                .setContentText(notifyLocation)
                                .setSmallIcon(appIcon)
                                .setTicker("New message from Nubo")
                                .setContentIntent(contentIntent)
                                .setDeleteIntent(declinePendingIntent)
                                .setSound(sound1)
                                .setColor(notificationContext.getResources().getColor(R.color.red))
                                .addAction(decline)
                                .addAction(answer);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setCategory(Notification.CATEGORY_CALL);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setChannelId(channelID);
                        }

                        Notification notification = builder.build();

                        // Tapping the content removes the notification.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // These defaults take effect before Oreo. From Oreo the channel's
                        // importance and vibration decide instead.
                        notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;

                        if (sound) {
                            notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
                        }

                        if (vibrate) {
                            notification.defaults = notification.defaults
                                    | Notification.DEFAULT_VIBRATE;
                        }

                        // Created before notify. Because the id includes the flags, turning
                        // vibrate on later gets a new channel rather than reusing the old one.
                        createChannel(channelID, sound, vibrate, sound1);

                        notificationManager.notify(notificationID, notification);
                        Log.e(TAG, "Added notification for phone call");
                    } catch (Exception e) {
                        try {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                Log.e(TAG, "Starting activity for phone call error.", e);
                                this.context.startActivity(intent);
                            } catch (Exception e2) {
                                Log.e(TAG, "Unable to start Nubo phone call activity", e2);
                            }
                        } catch (Exception e4) {
                            Log.e("nubo.Debugger", "Notification: ERROR: ", e4);
                        }
                    }
                    // Returns so the call never reaches the shared build-and-post path.
                    return;
                case 2:
                    intent.addCategory("IM");
                    title = (String) data.get("title");
                    notifyLocation = (String) data.get("notifyLocation");
                    appIcon = R.drawable.whatsaapnubo;
                    break;
                // Removal. "ALL" ends the session and clears every "platform" notification. It
                // then posts a closing message only when the user closed the session and the
                // activity is not in front. Any other package id cancels that package's
                // notification and returns. A null package id falls through to the shared path.
                case 7:
                    if (nuboPackageID != null) {
                        if (nuboPackageID.equals("ALL")) {

                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Log.i(TAG, "End session. Clear all platform notifications");

                                StatusBarNotification[] statusNotifications = nm.getActiveNotifications();

                                for (int i = 0; i < statusNotifications.length; i++) {

                                    StatusBarNotification notification = statusNotifications[i];
                                    if ("platform".equals(notification.getNotification().category)) {
                                        Log.i(TAG, "Delete notifcation with id " + notification.getId());
                                        nm.cancel(notification.getId());
                                    }
                                }


                                String closeReason = (String) data.get("notifyLocation");
                                // Any reason other than "sessionClosedByUser" is shown as closed
                                // by the system.
                                String msg = (closeReason.equals("sessionClosedByUser")) ? this.context.getResources().getString(R.string.sessionClosedByUser) :
                                        this.context.getResources().getString(R.string.sessionClosedBySystem);
                                title = msg;

                                if (NuboClientActivity.instance != null && !NuboClientActivity.instance.paused) {
                                    NuboClientActivity.showToast(msg);

                                    return;
                                } else if (!closeReason.equals("sessionClosedByUser")) {
                                    return;
                                }
                                // From here the shared path posts msg as the title. notifyLocation
                                // is still empty, so there is no text.
                                Log.i(TAG, "End session. show notification: " + msg + ", mContentText: " + closeReason);
                            }

                        } else {
                            Log.e(TAG, "Platform del app notif. nuboPackageID: " + nuboPackageID +
                                    ", notificationID: " +
                                    notificationID +
                                    ", keyHash: " +
                                    keyHash);
                            NotificationManager nm = (NotificationManager) this.context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            if (nm != null) {
                                // notificationID was derived from the same package string above,
                                // so it matches the id of the type 6 notification posted for that
                                // package or keyHash.
                                nm.cancel(notificationID);
                            }
                            return;
                        }

                    }
                    break;
                // Platform app notification. The "platform" category lets the end-session branch
                // find it, and the delete broadcast carries the keyHash and package.
                case 6:
                    intent.addCategory("nubo");
                    title = (String) data.get("title");
                    notifyLocation = (String) data.get("notifyLocation");
                    intent.putExtra("keyHash", keyHash);
                    Intent i = new Intent(this.context, NotifDeleteReceiver.class);
                    i.putExtra("keyHash", keyHash);
                    i.putExtra("nuboPackageID", nuboPackageID);
                    i.setAction("NOTIF_DELETE_ACTION");
                    // A data URI for each keyHash makes each delete intent distinct under Intent
                    // equality. getBroadcast with request code 0 then returns a separate
                    // PendingIntent per keyHash instead of reusing one.
                    i.setData(Uri.parse("https://app.example/".concat(keyHash)));
                    deleteIntent = PendingIntent.getBroadcast(this.context, 0,
                            i, 0);

                    category = "platform";
                    Log.e(TAG, "Platform app notif. title: " + title +
                            ", text: " +
                            notifyLocation +
                            ", keyHash: " +
                            keyHash);
                    break;
                default:
                    title = (String) data.get("title");
                    notifyLocation = (String) data.get("notifyLocation");
                    intent.putExtra("keyHash", keyHash);
                    break;
            }
            // Shared path for every type that did not return. It posts through buildNotification.
            intent.putExtra("nuboPackageID", nuboPackageID);
            intent.putExtra("NUBO_NOTIFICATION_ID", notificationID);
            // The data path includes the type and id, so launch intents for different
            // notifications compare unequal. getActivity with request code 0 then keeps them apart
            // instead of reusing the first one's extras.
            intent.setData(new Uri.Builder()
                    .scheme("nubo")
                    .authority("app.example")
                    .appendPath("notif")
                    .appendPath(String.valueOf(notificationType))
                    .appendPath(String.valueOf(notificationID))
                    .appendQueryParameter("nuboPackageID", "nuboPackageID").build());

            PendingIntent notifyIntent = PendingIntent.getActivity(this.context, 0,
                    intent, 0);


            // E.g. sound and vibrate on for type 6 give "nubo_true_true_platform".
            String channelID = "nubo_" + sound + "_" + vibrate + "_" + category;
            Log.i(TAG, "Build notification. channelID: " + channelID);

            // For type 0 this call also advances the stored email counters.
            Notification notification = buildNotification(ClientApp.getAppContext(),
                    appIcon,
                    notifyIntent,
                    deleteIntent,
                    when,
                    notificationType,
                    title,
                    notifyLocation,
                    ticker,
                    category,
                    channelID);


            if (notification != null) {
                notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;

                if (sound) {
                    notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
                }

                if (vibrate) {
                    notification.defaults = notification.defaults
                            | Notification.DEFAULT_VIBRATE;
                }

                // General channels get a null sound, so they use the default sound when their
                // importance allows one.
                createChannel(channelID, sound, vibrate, null);

                notificationManager.notify(notificationID, notification);
                // With more than one notification shown, add a group summary
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The count includes any summary posted before, so once a summary exists every
                    // later push reposts it.
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications.length > 1) {
                        Intent inboxIntent = this.getLaunchIntent();
                        // Id 0 marks a launch from the group summary rather than from one push.
                        inboxIntent.putExtra("NUBO_NOTIFICATION_ID", 0);

                        Uri uri = new Uri.Builder()
                                .scheme("nubo")
                                .authority("app.example")
                                .appendPath("notifgroup")
                                .appendQueryParameter("nuboPackageID", intent.getStringExtra("nuboPackageID"))
                                .appendQueryParameter("KeyHash", intent.getStringExtra("keyHash"))
                                .build();

                        inboxIntent.setData(uri);
                        inboxIntent.putExtra("nuboPackageID", intent.getStringExtra("nuboPackageID"));
                        inboxIntent.putExtra("keyHash", intent.getStringExtra("keyHash"));

                        // The "notifgroup" data URI keeps this PendingIntent apart from the
                        // per-push ones that also use request code 0.
                        PendingIntent inboxPendingIntent = PendingIntent.getActivity(context, 0,
                                inboxIntent, 0);

                        Notification.Builder builder = new Notification.Builder(context)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText("")
                                .setSmallIcon(appIcon)
                                .setGroup("nubo_group")
                                .setGroupSummary(true)
                                .setContentIntent(inboxPendingIntent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setChannelId(channelID);
                        }

                        Notification inboxNotification = builder.build();
                        // The tag "nubo_group" and id 0 give the summary a key that no untagged
                        // per-push notification can share, even one with id 0. Later summaries
                        // replace this one.
                        notificationManager.notify("nubo_group", 0, inboxNotification);
                    }

                }



            }
        } catch (Exception e) {
            // Ends any exception from the branches or posting above, so handleNotification never
            // throws past this point.
            Log.e("nubo.Debugger", "Notification: ERROR: ", e);
        }

    }

}
