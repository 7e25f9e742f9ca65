package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.SmsEnterCodeClickListener;

import org.json.JSONObject;

/**
 * Management API call for unlocking the passcode; the result handler reaches the code screen
 * through clickListener.
 */
public final class UnlockPasscodeRequest extends MgmtApiCall {
    public final SmsEnterCodeClickListener clickListener;
    public final Handler handler;

    public UnlockPasscodeRequest(SmsEnterCodeClickListener clickListener, String url, Handler handler) {
        super(false, url, null, false);
        this.clickListener = clickListener;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new UnlockPasscodeResultHandler(this, result));
    }
}
