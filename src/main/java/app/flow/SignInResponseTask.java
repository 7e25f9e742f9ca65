/*
 * Handles the sign-in reply on the SignIn screen. A null reply or malformed JSON opens
 * ErrorActivity. Otherwise the status is tracked and checked by ParamValidator. Status 0 restores
 * the screen for another try, while any other accepted status clears mAuthenticationRequired and
 * resumes the controller's authentication process.
 */
package app.flow;

import android.view.View;
import android.view.WindowManager;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import com.taldalio.api.Track;
import com.taldalio.login.ErrorActivity;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInResponseTask implements Runnable {
    public final SignInRequest owner;
    public final JSONObject response;

    public SignInResponseTask(final SignInRequest owner, final JSONObject response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {

        try {

            if (response == null) {
                GeneralUtils.openScreen(owner.signIn, ErrorActivity.class);
                return;
            }

            int status = response.getInt("status");
            String message = response.getString("message");

            // Tracking happens before validation, so even a status the validator rejects is
            // recorded.
            Track.getInstance().trackSession("SignIn", status, message);

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(owner.signIn, "status param is not valid");
                return;
            }

            // Status 0 undoes the waiting state: it hides the progress bar, shows the second
            // layout, makes the window touchable again and restores full opacity.
            if (status == 0) {
                owner.signIn.progressBar.setVisibility(View.GONE);
                owner.signIn.secondLayout.setVisibility(View.VISIBLE);

                // make the activity touchable again
                owner.signIn.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                owner.signIn.mainLayout.setAlpha(1);
                return;
            }

            // The flag is cleared before nuboAuthProcess runs, so that call already sees it as
            // false.
            LoginController.getInstance().mAuthenticationRequired = false;
            LoginController.getInstance().nuboAuthProcess(owner.signIn);
        } catch (JSONException nfe) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", nfe);
            GeneralUtils.openScreen(owner.signIn, ErrorActivity.class);
        }
    }
}
