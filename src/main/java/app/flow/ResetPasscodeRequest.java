/*
 * Management API call from the pending-reset screen. The response is posted on the given handler
 * as a ResetPasscodeResultHandler, which opens the next screen from the pending field.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.ResetPasscodePending;

import org.json.JSONObject;

public final class ResetPasscodeRequest extends MgmtApiCall {
    public final ResetPasscodePending pending;
    public final Handler handler;

    public ResetPasscodeRequest(ResetPasscodePending pending, String url, Handler handler) {
        super(false, url, null, false);
        this.pending = pending;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new ResetPasscodeResultHandler(this, result));
    }
}
