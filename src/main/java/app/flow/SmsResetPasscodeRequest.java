/*
 * Management API call from the SMS code screen for resetting the passcode. The given handler
 * receives the response as an SmsResetPasscodeResultHandler, which works on the code field.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.SMSEnterCode;

import org.json.JSONObject;

public final class SmsResetPasscodeRequest extends MgmtApiCall {
    public final SMSEnterCode code;
    public final Handler handler;

    public SmsResetPasscodeRequest(SMSEnterCode code, String url, Handler handler) {
        super(false, url, null, false);
        this.code = code;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new SmsResetPasscodeResultHandler(this, result));

    }
}
