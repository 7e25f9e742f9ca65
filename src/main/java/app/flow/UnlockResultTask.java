/*
 * Handles the reply to the resend-unlock-link request for the PasswordLock screen, reached through
 * the listener that the request holds. It records the session and rejects statuses ParamValidator
 * refuses. Status 0, a null reply or malformed JSON opens the error screen, and status 1 has the
 * lock screen show its email-sent dialog. Other accepted statuses leave the screen unchanged.
 */
package app.flow;

import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.PasswordLock;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnlockResultTask implements Runnable {

    public final UnlockRequest task;
    public final JSONObject response;

    public UnlockResultTask(UnlockRequest task, JSONObject response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        if (response == null) {
            GeneralUtils.openScreen(task.task.lock, ErrorActivity.class);
            return;
        }

        try {
            int status = response.getInt("status");
            // message is required by getString and goes to trackSession before validation, so
            // refused statuses are tracked as well.
            String message = response.getString("message");

            Track.getInstance().trackSession("UnlockPasscode", status, message);

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(task.task.lock, "status param is not valid");
                return;
            }

            switch (status) {
                case 0:
                    Log.d("PasswordLock", "recived 0");
                    GeneralUtils.openScreen(task.task.lock, ErrorActivity.class);
                    break;

                case 1:
                    // Status 1: the unlock link was sent; the lock screen confirms it.
                    PasswordLock lock = task.task.lock;
                    lock.showEmailSentDialog(lock);
                    Log.d("PasswordLock", "recived 1");
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            Log.e("nubo.Debugger", "PasswordLock: you should never got here!", e);
            GeneralUtils.openScreen(task.task.lock, ErrorActivity.class);
        }
    }
}
