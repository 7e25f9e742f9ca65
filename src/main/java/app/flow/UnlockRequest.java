/*
 * Management call started by ResendUnlockLinkListener. It keeps that listener so UnlockResultTask,
 * posted through the given handler with the reply, can reach the PasswordLock screen through
 * task.task.lock.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;

import org.json.JSONObject;

public final class UnlockRequest extends MgmtApiCall {

    public final ResendUnlockLinkListener task;
    public final Handler handler;

    public UnlockRequest(ResendUnlockLinkListener task, String url, Handler handler) {
        super(false, url, null, false);
        this.task = task;
        this.handler = handler;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        handler.post(new UnlockResultTask(this, response));
    }
}
