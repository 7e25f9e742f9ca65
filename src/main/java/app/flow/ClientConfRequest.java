/*
 * Management API call that fetches the client configuration and carries the controller, activity,
 * params and target screen class that the reply handler needs. Its callback does not handle the
 * JSON itself: it posts a ClientConfResponseTask to the given handler, so the reply is processed
 * on that handler's thread.
 */
package app.flow;

import android.app.Activity;
import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;

import org.json.JSONObject;

public final class ClientConfRequest extends MgmtApiCall {
    public final NuboParams params;
    public final Activity activity;
    public final LoginController controller;
    public final Handler handler;
    public final Class<?> targetClass;

    public ClientConfRequest(final LoginController controller, final String url, final Handler handler,
                             final Activity activity, final NuboParams params,
                             final Class<?> targetClass) {
        super(false, url, null, false);
        this.controller = controller;
        this.handler = handler;
        this.activity = activity;
        this.params = params;
        this.targetClass = targetClass;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        handler.post(new ClientConfResponseTask(this, jsonObject));
    }
}
