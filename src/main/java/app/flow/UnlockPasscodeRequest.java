package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.SmsEnterCodeClickListener;

import org.json.JSONObject;

/**
 * Management API call for unlocking the passcode; the activity field is a click listener, and the
 * result handler reaches the code screen through it.
 */
public final class UnlockPasscodeRequest extends MgmtApiCall {
    public final SmsEnterCodeClickListener activity;
    public final Handler handler;

    public UnlockPasscodeRequest(SmsEnterCodeClickListener activity, String url, Handler handler) {
        super(false, url, null, false);
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new UnlockPasscodeResultHandler(this, result));
    }
}
