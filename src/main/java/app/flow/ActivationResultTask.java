/*
 * Handles the management server's reply to an activation request on the handler thread that
 * ActivationRequest3 posts to. It reads the integer status and rejects values ParamValidator
 * refuses. Status 0 stores the activation key and an optional new management URL, saves the login
 * details and moves to the activation-link screen. Status 301 switches the management URL and
 * passes a freshly built activation URL, made from the form fields, to goToNextScreen. Any other
 * status, a null reply or malformed JSON opens the error screen, and every path that does not
 * return early ends by making the create button clickable again.
 */
package app.flow;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.login.ActivationLink;
import com.taldalio.login.ErrorActivity;
import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationResultTask implements Runnable {

    public final ActivationRequest3 request;
    public final JSONObject response;

    public ActivationResultTask(ActivationRequest3 request, JSONObject response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public final void run() {
        try {
            // Returning here, like the invalid-status return below, skips the setClickable call at
            // the end of run.
            if (response == null) {
                GeneralUtils.openScreen(request.player, ErrorActivity.class);
                return;
            }

            // getInt throws JSONException when "status" is missing or not numeric, which sends
            // control to the catch block.
            int status = response.getInt("status");

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(request.player, "status param is not valid");
                return;
            }

            switch (status) {
                case 0:
                    // Success: store activation key, set management URL, save login details, open next screen
                    request.player.settings.setActivationKey(response.optString("activationKey"));
                    // optString yields an empty string when the key is missing, so the check below
                    // keeps the current management URL in that case.
                    String mgmtURL = response.optString("mgmtURL");
                    if (!mgmtURL.isEmpty()) {
                        Log.e("nubo.Debugger", "Change Management URL to: " + mgmtURL);
                        request.player.settings.setMgmtUrl(mgmtURL);
                    }
                    // Saving comes after both setters, so the stored details include the new key
                    // and any new URL.
                    request.player.settings.saveLoginDetails();
                    GeneralUtils.openScreen(request.player, ActivationLink.class);
                    break;

                case 1:
                    // Failure: open error activity
                    GeneralUtils.openScreen(request.player, ErrorActivity.class);
                    break;

                case 0x12D: // 301
                    // Redirect to another management URL
                    String mgmtUrl301 = response.optString("mgmtURL");
                    // As in case 0, the URL is replaced only when the reply carries a non-empty
                    // one, and this happens before the activation URL is built.
                    if (!mgmtUrl301.isEmpty()) {
                        request.player.settings.setMgmtUrl(mgmtUrl301);
                    }

                    // Build activation URL with name and other params
                    String activationUrl301 = ApiUrls.activateWithNameUrl(
                            request.player.firstNameText,
                            request.player.lastNameText,
                            request.player.jobTitleText,
                            request.player.settings.regId,
                            request.player.emailText,
                            request.player.settings.getStoredDeviceId(),
                            request.player.settings.subscriberId,
                            request.player.emailCheckResult,
                            ClientApp.versionName,
                            GeneralUtils.getDeviceName()
                    );
                    // The rebuilt URL, with all the form fields, device id and version, is handed
                    // on instead of opening a screen here.
                    request.player.goToNextScreen(activationUrl301);
                    break;

                default:
                    // Unknown status: open error activity
                    GeneralUtils.openScreen(request.player, ErrorActivity.class);
                    break;
            }
        } catch (JSONException e) {
            // After a parse failure the error screen opens and control still reaches the button
            // re-enable below.
            Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
            GeneralUtils.openScreen(request.player, ErrorActivity.class);
        }
        // Enable the create button after processing
        request.player.createButton.setClickable(true);
    }
}
