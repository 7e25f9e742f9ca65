/*
 * Handles broadcasts for the configured package: a registration event stores the registration id,
 * a message event becomes a notification, and an SMS event feeds a login code to the waiting SMS
 * entry screen. ClientApp is initialized first when needed so the parameters and helpers used
 * afterward are ready. The appID extra must equal NcmConfig's packageName for registration and
 * message events; SMS events are not checked against it.
 */
package com.taldalio.ncm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import app.flow.SmsCodeHolder;

import nubo.ncm.NcmConfig;

import java.util.HashMap;
import java.util.Iterator;

import app.client.support2.NotificationHelper;

public class NCMBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NCMBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent);
		if (intent != null){

			NcmConfig config = NcmConfig.getInstance(context);
			// Built only for the single debug log line below.
			String logs = "";
			logs+="Action: " + intent.getAction() + "\n";
			logs+="URI: " + intent.toUri(Intent.URI_INTENT_SCHEME).toString() + "\n";
			String pkg =  intent.getStringExtra("appID");
			logs+="appID: " + pkg + "\n";
			String regId = intent.getStringExtra("regID");
			logs+="regID: " + regId + "\n";
			
			Log.e(TAG, logs);
			
			 if (!ClientApp.isInitialized()) {
				 ClientApp.init(context);
			 }
			 
			// The id is stored with an "ncm:" prefix and persisted along with the login details.
			if (intent.getAction().equals("com.taldalio.ncm.REG_EVENT") && pkg.equals(config.packageName) && regId!=null){
				NuboParams.getInstance().regId = "ncm:"+regId;
				NuboParams.getInstance().saveLoginDetails();
			} else if (intent.getAction().equals("com.taldalio.ncm.MSG_EVENT") && pkg.equals(config.packageName)){
				if (intent.getExtras() == null){
					return;
				}
				
				Iterator<String> iterator = intent.getExtras().keySet().iterator();
				
				HashMap<String, Object> notifyData = new HashMap<String, Object>();
				
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Bundle.getString returns null for non-string extras, so only string values
					// reach the notification handler.
					String value = intent.getExtras().getString(key);
					if (value != null) {
						notifyData.put(key, value);
						Log.e(TAG, "Param: " + key + ", value: " + value);
					}
				}
				
				// One helper is created lazily and shared through the static field.
				if (NotificationHelper.instance == null){
					NotificationHelper.instance = new NotificationHelper(context);
				}
				NotificationHelper.instance.handleNotification(notifyData);
				
			} else if (intent.getAction().equals("com.taldalio.ncm.SMS_EVENT")){				
				String text = intent.getExtras().getString("com.taldalio.ncm.SMS_TEXT");
				Log.e(TAG, "SMS_EVENT. text: "+text);
				
				// Without a registered listener the SMS is only logged.
				if (NcmConfig.getInstance(context).listener != null){					
					SmsCodeHolder holder = NcmConfig.getInstance(context).listener;
					// For "Your code: 12345", idx is 4 and the length is 16 = 4 + 12, so
					// substring(11) yields "12345"; idx must be above 0, so text that starts with
					// the marker is rejected.
					int idx = text.indexOf(" code: ");
					// the code is the 5 characters ending the text after " code: "
					if (idx > 0 && text.length() == idx + 12) {
						String code = text.substring(idx + 7);
						SMSEnterCode.setCode(holder.smsEnterCode, code);
						return;
					}
					Log.e("SMSEnterCode", "Cdoe not found. idx: " + idx + ", len: " + text.length());
				}
			}			
		}
	}
}
