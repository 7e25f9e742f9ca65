package app.client.support2;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.util.Log;

import org.json.JSONObject;

/**
 * Tells the management server that the user declined the incoming call (GET /declineCall). Only
 * the result is logged; nothing waits for it.
 */
public final class DeclineCallCallback extends MgmtApiCall {

    public DeclineCallCallback(String url) {
        super(true, url, null, false);
    }

    @Override
    public final void callback(JSONObject json) {
        if (json == null) {
            Log.e("NotifDeleteReceiver", "declineCall request failed");
        } else {
            Log.d("NotifDeleteReceiver", "declineCall status: " + json.optInt("status", -1));
        }
    }
}
