/*
 * Firebase messaging receiver. Incoming messages are logged and their data map is handed to a
 * shared NotificationHelper, created on the first message with this service as context. Refreshed
 * tokens are stored in NuboParams.regId, which ExistingUserActivation passes to
 * ApiUrls.activateUrl.
 */
package com.taldalio.login;

import android.util.Base64;

import app.client.support2.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Log.i("nubo.Debugger", "onMessageReceived: " + from + ", priority: " + message.getPriority()
                + ", originalPriority: " + message.getOriginalPriority() + ", senderId: " + message.getSenderId()
                + ", sentTime: " + message.getSentTime());
        // The helper lives in a static field, so the first service instance that gets a message
        // supplies its context.
        if (NotificationHelper.instance == null) {
            NotificationHelper.instance = new NotificationHelper(this);
        }
        NotificationHelper.instance.handleNotification(data);
    }

    /**
     * Called when the messaging token is refreshed; stores it base64 encoded with a prefix.
     */
    @Override
    public final void onNewToken(String token) {
        Log.i("FirebaseMessagingService", "Refreshed token: " + token);
        // getBytes uses the platform default charset, which is UTF-8 on Android; NO_PADDING and
        // NO_WRAP give a single line with no trailing = signs.
        NuboParams.getInstance().regId = "base64".concat(Base64.encodeToString(token.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)); // add the right prefix
    }
}
