/*
 * Management API call for the SMS code screen. Its response is posted on that screen's own handler
 * as an ExistingUserResultHandler, which reads the screen and config from here.
 */
package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.SMSEnterCode;

import org.json.JSONObject;

public final class SmsEnterCodeRequest extends MgmtApiCall {
    public final SMSEnterCode code;
    public final NuboParams config;

    public SmsEnterCodeRequest(SMSEnterCode code, String url, NuboParams config, int id) {
        super(true, url, null, false);
        this.code = code;
        this.config = config;
    }

    @Override
    public final void callback(JSONObject result) {
        code.handler.post(new ExistingUserResultHandler(this, result));
    }
}
