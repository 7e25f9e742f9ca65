/*
 * Timer task that closes the socket when a channel exists and then calls
 * LoginController.checkValidation with false; the only constructor sets checkValidation to true,
 * so the second step always runs.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.LoginController;

import java.util.TimerTask;

public final class SessionTimeoutTask extends TimerTask {

    public final NuboClientActivity activity;
    public final boolean checkValidation;

    public SessionTimeoutTask(NuboClientActivity activity) {
        this.activity = activity;
        checkValidation = true;
    }

    @Override
    public final void run() {
        if (activity.channel != null) {
            activity.closeSocket();
        }

        if (checkValidation) {
            LoginController.getInstance().checkValidation(activity, false, null);
        }
    }
}
