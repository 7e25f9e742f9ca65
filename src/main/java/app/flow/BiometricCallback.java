/*
 * Hands the JSON reply of a management API call made for a biometric login to a
 * BiometricStatusTask, posted on the given Handler so the reply is acted on in that Handler's
 * thread rather than the caller's.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.BiometricLogin;

import org.json.JSONObject;

public final class BiometricCallback extends MgmtApiCall {

    public final BiometricLogin login;
    public final Handler handler;

    public BiometricCallback(final BiometricLogin login, final String url, final Handler handler) {
        super(true, url, null, false);
        this.login = login;
        this.handler = handler;
    }

    @Override
    public final void callback(final JSONObject json) {
        handler.post(new BiometricStatusTask(this, json));
    }
}
