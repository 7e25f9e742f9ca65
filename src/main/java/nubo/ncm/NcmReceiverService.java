/*
 * Handles events from the NCM app and accepts only those whose appID extra equals this app's
 * package name. A registration event stores its regID in NuboParams, prefixed with "ncm:", and
 * saves the login details. A message event copies every string extra into a map and passes it to
 * the shared NotificationHelper, which is created on first use.
 */
package nubo.ncm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.client.support2.NotificationHelper;
import com.taldalio.api.NuboParams;
import com.taldalio.login.NCMIntentService;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public abstract class NcmReceiverService extends Service {

    private static final String tag = "NCMReceiverService";

    @Override
    public final void onCreate() {

        Log.v(tag, "onCreate. class: " + this.getClass().getCanonicalName());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(tag, "Received start id " + startId + ": " + intent);
        if (intent != null) {

            // Creates the shared config from this service's context if nothing has created it yet.
            NcmConfig config = NcmConfig.getInstance(this);
            String action = "Action: " + intent.getAction() + "\n";
            String uri = "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME).toString() + "\n";
            String app = intent.getStringExtra("appID");
            String appIdText = "appID: " + app + "\n";
            String regIdText = "regID: " + intent.getStringExtra("regID") + "\n";
            Log.d(tag, action + uri + appIdText + regIdText);

            if (intent.getAction().equals("com.taldalio.ncm.REG_EVENT") && app.equals(config.packageName)) {

                String regId = intent.getStringExtra("regID");
                // A registration event without a regID leaves the stored id unchanged.
                if (regId != null) {
                    //add the ncm portion
                    NuboParams.getInstance().regId = "ncm:".concat(regId);
                    NuboParams.getInstance().saveLoginDetails();
                }
            } else if (intent.getAction().equals("com.taldalio.ncm.MSG_EVENT") && app.equals(config.packageName)) {

                if (intent.getExtras() != null) {
                    Iterator<String> iterator = intent.getExtras().keySet().iterator();
                    HashMap<String, String> data = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = intent.getExtras().getString(key);
                        // Bundle.getString returns null for extras that are not strings, so only
                        // string values reach the notification.
                        if (value != null) {
                            data.put(key, value);
                        }
                    }

                    // The cast requires the running subclass to be an NCMIntentService.
                    Context context = ((NCMIntentService) this).getApplicationContext();

                    //create notification
                    if (NotificationHelper.instance == null) {
                        NotificationHelper.instance = new NotificationHelper(context);
                    }
                    NotificationHelper.instance.handleNotification(data);
                }
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service until a new intent
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service, which runs only through start
        // intents.
        return null;
    }
}
