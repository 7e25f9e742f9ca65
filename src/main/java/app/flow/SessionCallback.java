/*
 * Hands the JSON reply of the call that closes other sessions to a SessionCloseTask, posted on the
 * given Handler so the ActiveSession screen is updated on that Handler's thread.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.ActiveSession;

import org.json.JSONObject;

public final class SessionCallback extends MgmtApiCall {

    public final ActiveSession session;
    public final Handler handler;

    public SessionCallback(final ActiveSession session, final String url, final Handler handler) {
        super(true, url, null, false);
        this.session = session;
        this.handler = handler;
    }

    @Override
    public final void callback(final JSONObject json) {
        handler.post(new SessionCloseTask(this, json));
    }
}
