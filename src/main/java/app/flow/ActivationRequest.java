/*
 * Management API call for the existing-user activation screen. Its response is posted on that
 * screen's handler as an ExistingUserResponseRunnable, so the response is processed on the
 * handler's thread. The runnable receives this request, so it can read the screen, config, email
 * and mode stored here.
 */
package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.ExistingUserResponseRunnable;

import org.json.JSONObject;

public final class ActivationRequest extends MgmtApiCall {
    public final ExistingUserActivation activation;
    public final NuboParams config;
    public final String email;
    public final int mode;

    public ActivationRequest(ExistingUserActivation activation, String url, NuboParams config, String email, int mode) {
        super(true, url, null, false);
        this.activation = activation;
        this.config = config;
        this.email = email;
        this.mode = mode;
    }

    @Override
    public final void callback(JSONObject jresult) {
        this.activation.handler.post(new ExistingUserResponseRunnable(this, jresult));
    }
}
