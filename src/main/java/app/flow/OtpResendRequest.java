package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.OTPForm;
import com.taldalio.login.OtpResendResponseTask;

import org.json.JSONObject;

/**
 * OTP resend call; the reply is passed to OtpResendResponseTask on the supplied handler.
 */
public final class OtpResendRequest extends MgmtApiCall {

    public final OTPForm form;
    public final Handler handler;

    public OtpResendRequest(OTPForm form, String url, Handler handler) {
        super(true, url, null, false);
        this.form = form;
        this.handler = handler;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        // Post a task to the handler to process the response
        handler.post(new OtpResendResponseTask(this, response));
    }
}
