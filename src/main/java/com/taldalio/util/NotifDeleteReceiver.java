package com.taldalio.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.client.support2.DeclineCallCallback;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.api.PendingRequest;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;

/**
 * 
 * <code>NotifDeleteReceiver</code> handles deleted notifications and
 * the decline-call action of the incoming call notification.
 * 
 */
public class NotifDeleteReceiver extends BroadcastReceiver {

	public static final int DEFAULT_VALUE = 0;

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String keyHash = intent.getStringExtra("keyHash");
		String nuboPackageID = intent.getStringExtra("nuboPackageID");

		String action = intent.getAction();
		Log.e("NotifDeleteReceiver",
				"Deleted notification with action: " + action + ", nuboPackageID: " + nuboPackageID + ", keyHash: " + keyHash);
		// make sure the client application is initialized
		if (!ClientApp.isInitialized()) {
			// The receiver can run in a fresh process, so the client is initialized before
			// NuboParams is read.
			ClientApp.init(context);
		}
		// Both extras must be present; a delete broadcast missing either one is dropped.
		if (action != null && action.equals("NOTIF_DELETE_ACTION") && keyHash != null && nuboPackageID != null) {
			NuboParams params = NuboParams.getInstance();
			PendingRequest deletedMessageRequest = new PendingRequest(keyHash, nuboPackageID);
			// The pending list is shared with other threads, so adds hold its lock.
			synchronized (params.pendingRequests) {
				params.pendingRequests.add(deletedMessageRequest);
			}
		} else if (action != null && action.equals("DECLINE_CALL_ACTION")) {
			// if we are here, user declined an incoming call.
			Log.d("NotifDeleteReceiver", "Sending declineCall request");
			// dismiss the incoming call notification
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 5 must match the id the incoming call notification was posted with.
			manager.cancel(5);
			// send decline call request to server
			String requestUrl = UrlBuilder.build(NuboParams.getInstance().loginToken, StringAppender.append("/declineCall?loginToken=", new StringBuilder()));
			DeclineCallCallback callback = new DeclineCallCallback(requestUrl);
			callback.start();
		}
	}
}
