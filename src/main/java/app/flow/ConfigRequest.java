/*
 * Management API call from the password screen. Its response is posted on the supplied handler as
 * a SetPasswordResponseRunnable, which receives this request and so can read the password screen
 * and config held here.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.EnterPassword;
import com.taldalio.login.SetPasswordResponseRunnable;

import org.json.JSONObject;

public final class ConfigRequest extends MgmtApiCall {
    public final EnterPassword password;
    public final Handler handler;
    public final NuboParams config;

    public ConfigRequest(EnterPassword password, String url, Handler handler, NuboParams config) {
        super(false, url, null, false);
        this.password = password;
        this.handler = handler;
        this.config = config;
    }

    @Override
    public final void callback(JSONObject jresult) {
        this.handler.post(new SetPasswordResponseRunnable(this, jresult));
    }
}
