/*
 * An IntentService, its worker thread named ResourceDownloadService, whose intent handler just
 * logs that resource download is disabled.
 */
package com.taldalio.api;

import android.app.IntentService;
import android.content.Intent;

import com.taldalio.util.Log;

public class ResourceDownloadIntentService extends IntentService {

	public ResourceDownloadIntentService() {
		super("ResourceDownloadService");
	}
	
	
	

	@Override
	public final void onHandleIntent(Intent intent) {

		Log.d("nubo.ResourceDownloadIS", "Disabled download resources...");
	}

}
