package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.OTPForm;
import com.taldalio.login.OtpAuthResponseTask;

import org.json.JSONObject;

/**
 * OTP authentication call; the reply is processed on the given handler, not on the thread that
 * delivers the callback.
 */
public final class OtpRequest extends MgmtApiCall {

    public final OTPForm form;
    public final Handler handler;

    public OtpRequest(OTPForm form, String url, Handler handler) {
        super(true, url, null, false);
        this.form = form;
        this.handler = handler;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        // Post a task to the handler to process the response
        handler.post(new OtpAuthResponseTask(this, response));
    }
}
