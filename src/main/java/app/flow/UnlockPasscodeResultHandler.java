/*
 * Acts on the unlock-passcode reply for the SMS code screen, which it reaches through the
 * request's click listener. Status and message are tracked first. Then status 1 shows the
 * email-sent dialog on that screen, and status 0 opens the error screen. Null results and JSON
 * errors also open the error screen, and a status that ParamValidator rejects goes to
 * showErrorScreen.
 */
package app.flow;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnlockPasscodeResultHandler implements Runnable {
    public final UnlockPasscodeRequest parent;
    public final JSONObject result;

    public UnlockPasscodeResultHandler(UnlockPasscodeRequest parent, JSONObject result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public final void run() {
        if (this.result == null) {
            GeneralUtils.openScreen(this.parent.clickListener.enterCodeScreen, ErrorActivity.class);
            return;
        }
        try {
            int status = this.result.getInt("status");
            // getString throws when message is missing, so such a reply is handled like malformed
            // JSON in the catch block.
            Track.getInstance().trackSession("UnlockPasscode", status, this.result.getString("message"));

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(this.parent.clickListener.enterCodeScreen, "status param is not valid");

            } else {
                switch (status) {
                    case 0:
                        Log.d("PasswordLock", "recived 0");
                        GeneralUtils.openScreen(this.parent.clickListener.enterCodeScreen, ErrorActivity.class);
                        return;
                    case 1:
                        SMSEnterCode smsEnterCode = this.parent.clickListener.enterCodeScreen;
                        // The dialog is shown on the code screen, which is passed as both the
                        // target and the argument.
                        smsEnterCode.showEmailSentDialog(smsEnterCode);
                        Log.d("PasswordLock", "recived 1");
                        return;
                }

            }
        } catch (JSONException e) {
            Log.e("nubo.Debugger", "PasswordLock: you should never got here!", e);
            GeneralUtils.openScreen(this.parent.clickListener.enterCodeScreen, ErrorActivity.class);
        }
    }
}
