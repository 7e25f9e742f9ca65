/*
 * Management call for the OTP form. It keeps the TOTP secret with the form, so TotpResultTask,
 * posted through the given handler with the reply, can build the registration URI.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.OTPForm;

import org.json.JSONObject;

public final class TotpRequest extends MgmtApiCall {
    public final OTPForm form;
    public final Handler handler;
    public final String secret;

    public TotpRequest(OTPForm form, String url, Handler handler, String secret) {
        super(true, url, null, false); // Calling the superclass constructor
        this.form = form;
        this.handler = handler;
        this.secret = secret;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        handler.post(new TotpResultTask(this, response));
    }
}
