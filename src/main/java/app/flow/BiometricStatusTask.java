/*
 * Acts on the server's reply to a biometric check, on the Handler's thread. It goes to the error
 * screen on a missing reply, an invalid status, a status other than 1, or JSON it cannot read.
 * Status 1 clears the disconnect flag, marks biometrics as validated, finishes the screen and
 * continues authentication through LoginController.
 */
package app.flow;

import android.view.View;

import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class BiometricStatusTask implements Runnable {

    public final BiometricCallback owner;
    public final JSONObject response;

    public BiometricStatusTask(final BiometricCallback owner, final JSONObject json) {
        this.owner = owner;
        this.response = json;
    }

    @Override
    public final void run() {
        // Hidden first, before any branch, because the call has ended whatever the reply says.
        owner.login.progressBar.setVisibility(View.INVISIBLE);
        // A null reply means the call produced no JSON; the screen is left open on this path,
        // while the later error paths finish it first.
        if(response == null) {
            GeneralUtils.openScreen(owner.login, ErrorActivity.class);
            return;
        }
        try {
            final int status = response.getInt("status");
            Log.e("BiometricLogin", "checkBiometric. status: " + status + " ,message: " + response.getString("message"));
            // ParamValidator decides which status values are acceptable; a rejected one shows an
            // error screen with a fixed message.
            if(!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(owner.login, "status param is not valid");
                return;
            }
            final NuboParams params = NuboParams.getInstance();
            switch(status) {

                // Status 1 accepts the biometric login: biometricValidated marks the check as passed
                // before authentication goes on.
                case 1:
                    params.disconnect = false;
                    params.biometricValidated = true;
                    owner.login.finish();
                    LoginController.getInstance().nuboAuthProcess(owner.login);
                    return;

                // Any other status that passed validation ends the biometric screen and shows the
                // generic error screen.
                default:
                    owner.login.finish();
                    GeneralUtils.openScreen(owner.login, ErrorActivity.class);
                    return;
            }
        } catch (JSONException e) {
            // Reached when "status" or "message" is missing or cannot be converted; handled like a
            // failed check.
            Log.e("nubo.Debugger", "checkBiometric: you should never got here!", e);
            owner.login.finish();
            GeneralUtils.openScreen(owner.login, ErrorActivity.class);
        }
    }

}
