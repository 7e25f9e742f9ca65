/*
 * Handles the reply to a settings-screen management call. SettingsApiRequest posts it to a
 * Handler, so it runs on that Handler's thread. A null reply opens ErrorActivity. Otherwise the
 * status and message are recorded under "EnterPasscode". An accepted status then logs the user out
 * and opens WelcomeScreen, while a rejected status shows an error screen.
 */
package com.taldalio.login;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import com.taldalio.api.NuboLifecycleListener;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationResponseHandler implements Runnable {
    /**
     * Parsed reply from the call; null stands for a failed call and leads straight to
     * ErrorActivity.
     */
    public final JSONObject response;
    /**
     * Request that produced the reply; only its settings fragment's activity is used, as the
     * context for every screen opened here.
     */
    public final SettingsApiRequest owner;

    public ActivationResponseHandler(SettingsApiRequest owner, JSONObject response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public final void run() {
        // handle network failure or success of the management API call
        if (null == response) {
            GeneralUtils.openScreen(owner.settings.activity, ErrorActivity.class);
        } else { // success - we got a JSON response from the API
            try {
                // getInt and getString throw JSONException when a key is missing, so a reply
                // lacking either field ends in the catch below rather than the status check.
                int jsonStatus = response.getInt("status");
                String jsonMessage = response.getString("message");
                // Tracking happens before validation, so rejected statuses are recorded too.
                Track.getInstance().trackSession("EnterPasscode", jsonStatus, jsonMessage);
                if (ParamValidator.checkStatus(jsonStatus)) {
                    NuboLifecycleListener nuboLifecycleListener = NuboActivity.nuboLifecycleListener;
                    // The listener is a static field that may be unset; the logout still clears
                    // the token and changes screen without it.
                    if ( nuboLifecycleListener != null ) {
                        nuboLifecycleListener.onUserLogout();
                    }
                    // The token is blanked after the listener call, so the listener runs while the
                    // old token is still set.
                    NuboParams.getInstance().loginToken = "";
                    GeneralUtils.openScreen(owner.settings.activity, WelcomeScreen.class);
                } else {
                    GeneralUtils.showErrorScreen(owner.settings.activity, "status param is not valid");
                }
            } catch (JSONException e) {
                Log.e("nubo.Debugger", "AboutDevice: you should never got here!", e);
                GeneralUtils.openScreen(owner.settings.activity, ErrorActivity.class);
            }
        }
    }
}
