/*
 * Management API call for the forgot-passcode screen. The response is posted on the given handler
 * to ForgotPasscodeResultHandler, which reaches the screen through the passcode field.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.ForgotPasscode;

import org.json.JSONObject;

public final class ForgotPasscodeRequest extends MgmtApiCall {
    public final ForgotPasscode passcode;
    public final Handler handler;

    public ForgotPasscodeRequest(ForgotPasscode passcode, String url, Handler handler) {
        super(false, url, null, false);
        this.passcode = passcode;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new ForgotPasscodeResultHandler(this, result));

    }
}
