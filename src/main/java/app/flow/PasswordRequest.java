/*
 * Management API call from the password screen that carries a key string. Its response goes to a
 * PasswordCheckResponseRunnable posted on the given handler, which gets this request and so can
 * read the screen and key.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.PasswordCheckResponseRunnable;

import org.json.JSONObject;

public final class PasswordRequest extends MgmtApiCall {
    public final EnterPassword password;
    public final Handler handler;
    public final String key;

    public PasswordRequest(EnterPassword password, String url, Handler handler, String key) {
        super(true, url, null, false);
        this.password = password;
        this.handler = handler;
        this.key = key;
    }

    @Override
    public final void callback(JSONObject result) {
        this.handler.post(new PasswordCheckResponseRunnable(this, result));
    }
}
