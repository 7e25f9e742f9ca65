/*
 * Holds the passcode screen, handler and params so that PasscodeResultRunnable, built from this
 * request and the reply, can reach them on the handler's thread. Like ClientConfRequest, and
 * unlike the sign-in request, it passes false as the first constructor argument.
 */
package app.flow;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.PasscodeResultRunnable;
import com.taldalio.login.SelectPasscode;

import org.json.JSONObject;

/**
 * Request made from the passcode selection screen.
 * Wraps the response in a runnable posted to the handler.
 */
public final class PasscodeSelectRequest extends MgmtApiCall {

    public final SelectPasscode passcodeScreen;
    public final Handler handler;
    public final NuboParams params;

    public PasscodeSelectRequest(final SelectPasscode passcodeScreen, final String url,
                             final Handler handler, final NuboParams params) {
        super(false, url, null, false);
        this.passcodeScreen = passcodeScreen;
        this.handler = handler;
        this.params = params;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        handler.post(new PasscodeResultRunnable(this, jsonObject));
    }
}
