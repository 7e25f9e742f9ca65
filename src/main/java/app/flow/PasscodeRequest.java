/*
 * Management call for the passcode screen. Its reply, which may be null, goes to
 * PasscodeResultTask through the given handler, and oldPasscode travels along so a required
 * passcode change can pass it to the next screen.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.EnterPasscode;

import org.json.JSONObject;

public final class PasscodeRequest extends MgmtApiCall {
    public final EnterPasscode passcode;
    public final Handler handler;
    public final String oldPasscode;

    public PasscodeRequest(EnterPasscode passcode, String url, Handler handler, String oldPasscode) {
        super(true, url, null, false);
        this.passcode = passcode;
        this.handler = handler;
        this.oldPasscode = oldPasscode;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        handler.post(new PasscodeResultTask(this, response));
    }
}
