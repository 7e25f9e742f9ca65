/*
 * Turns broadcast intents that carry a recent-apps or home category into commands sent over the
 * running client activity's output stream. Each branch reads the static
 * NuboClientActivity.instance and acts only when that activity exists and is not paused. An intent
 * that carries both categories sends both commands, recent first.
 */
package com.taldalio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.util.Log;

import app.render.OutputStreamManager;

import app.lorsatra.PopupWindowHost;

public class DeviceReceiver extends BroadcastReceiver {
	private static final String TAG = "DeviceReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent);
		if (intent == null) {
			return;
		}
		final boolean isRecent = intent.hasCategory("com.taldalio.category.RECENT");
		final boolean isHome = intent.hasCategory("com.taldalio.category.HOME");

		NuboClientActivity currentActivity = NuboClientActivity.instance;
		Log.e(TAG, "onReceive. isRecent: " + isRecent +  ", isHome: " + isHome + ", NuboClientActivity.isActive(): " + (currentActivity != null && !currentActivity.paused));

		// Sends command 18 with argument -1000. Nothing is sent when there is no connection.
		if (isRecent) {
			NuboClientActivity nuboActivity = NuboClientActivity.instance;
			if (nuboActivity != null && !nuboActivity.paused) {
				Log.i("nubo.NuboClientActivity", "openRecentApps");
				OutputStreamManager outputStreamMgr = nuboActivity.connection;
				if (outputStreamMgr != null) {
					outputStreamMgr.sendCmd((byte) 18, -1000);
				}
			}
		}
		if (isHome) {
			NuboClientActivity nuboActivity = NuboClientActivity.instance;
			if (nuboActivity != null && !nuboActivity.paused) {
				// Home restarts the session timeout and then sends the top layer's process id, or
				// -1 when no top layer exists.
				nuboActivity.restartSessionTimeout();
				int processId = -1;
				PopupWindowHost topScreen = nuboActivity.getTopLayer(nuboActivity.topProcessId());
				if (topScreen != null) {
					processId = topScreen.getProcessId();
				}
				// The null check and the send both happen while holding the activity's monitor, so
				// the connection can't be swapped between them by code that locks the same object.
				synchronized (nuboActivity) {
					OutputStreamManager outputStreamMgr = nuboActivity.connection;
					if (outputStreamMgr == null) {
						Log.e("nubo.Debugger", "NuboClientActivity::dispatchKeyEvent. error: mNuboOutputStreamMgr is null");
					} else {
						outputStreamMgr.sendCmd((byte) 20, processId);
					}
				}
			}
		}

	}
	
}
