/*
 * Acts on the reply to closing other sessions. It clears the disconnect flag and opens the client
 * activity for status 1. A null reply, bad JSON or any other valid status opens the error screen.
 * The ActiveSession screen is finished on every path.
 */
package app.flow;

import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.ActiveSession;
import com.taldalio.login.ErrorActivity;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionCloseTask implements Runnable {

    public final SessionCallback owner;
    public final JSONObject response;

    public SessionCloseTask(final SessionCallback owner, final JSONObject json) {
        this.owner = owner;
        this.response = json;
    }

    @Override
    public final void run() {
        // Cleared before the reply is looked at, so the flag is false on every path.
        NuboParams.getInstance().disconnect = false;
        if (response != null) {
            try {
                final int status = response.getInt("status");
                // Read before the status check, so a reply without "message" goes to the JSON
                // error path even when its status is good.
                final String message = response.getString("message");
                // An invalid status shows an error screen with a fixed message and finishes the
                // screen here, returning before the shared finish at the end.
                if (!ParamValidator.checkStatus(status)) {
                    GeneralUtils.showErrorScreen(owner.session, "status param is not valid");
                    owner.session.finish();
                    return;
                }
                NuboParams.getInstance();
                Log.i("ActiveSession", "closeOtherSessions. status: " + status + ", message: " + message);
                switch (status) {
                    case 1:
                        GeneralUtils.openScreen(owner.session, NuboClientActivity.class);
                        break;
                    default:
                        GeneralUtils.openScreen(owner.session, ErrorActivity.class);
                        break;
                }
            } catch (JSONException e) {
                Log.e("nubo.Debugger", "otpAuth: you should never got here!", e);
                GeneralUtils.openScreen(owner.session, ErrorActivity.class);
            }
        } else {
            GeneralUtils.openScreen(owner.session, ErrorActivity.class);
        }
        owner.session.finish();
    }
}
