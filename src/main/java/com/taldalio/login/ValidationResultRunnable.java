/*
 * Processes the server's JSON reply to an SMS activation check and moves SMSUserActivation on
 * according to the status. Missing status or message fields, or a null reply, lead to
 * ErrorActivity.
 */
package com.taldalio.login;

import android.content.res.Resources;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.SmsActivationRequest;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationResultRunnable implements Runnable {
    public final JSONObject result;
    public final SmsActivationRequest request;

    public ValidationResultRunnable(SmsActivationRequest request, JSONObject result) {
        this.request = request;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            if (this.result == null) {
                GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
                return;
            }
            int i = this.result.getInt("status");
            String string = this.result.getString("message");
            Track.getInstance().trackSession("ExistingUser", i, string);
            if (!ParamValidator.checkStatus(i)) {
                GeneralUtils.showErrorScreen(this.request.activation, "status param is not valid");
            } else if (i == 0) {
                this.request.params.setActivationKey(this.result.getString("activationKey"));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("+");
                stringBuilder.append(this.request.fullNumber);
                this.request.params.phoneNumber = stringBuilder.toString();
                this.request.params.email = this.request.ownerId;
                String optString = this.result.optString("mgmtURL");
                // An empty mgmtURL, including one absent from the reply, keeps the current
                // management URL.
                if (!optString.isEmpty()) {
                    Log.e("nubo.Debugger", "Change Management URL to: ".concat(optString));
                    this.request.params.setMgmtUrl(optString);
                }
                // Details are saved after any URL change so both persist together. Then
                // SMSEnterCode opens and this screen finishes.
                this.request.params.saveLoginDetails();
                SMSUserActivation sMSUserActivation = this.request.activation;
                sMSUserActivation.getClass();
                GeneralUtils.openScreen(sMSUserActivation, SMSEnterCode.class);
                sMSUserActivation.finish();
            } else if (i != 1) {
                // Status 3 saves the same contact details without an activation key. It then shows
                // the phone error if the createuserdisable flag is set, or opens CreatePlayer
                // otherwise.
                if (i == 3) {
                    this.request.params.email = this.request.ownerId;
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("+");
                    stringBuilder2.append(this.request.fullNumber);
                    this.request.params.phoneNumber = stringBuilder2.toString();
                    this.request.params.saveLoginDetails();
                    Resources resources = this.request.activation.getResources();
                    if (resources.getBoolean(R.bool.createuserdisable)) {
                        this.request.activation.showPhoneError(false);
                    } else {
                        GeneralUtils.openScreen(this.request.activation, CreatePlayer.class);
                    }
                } else if (i != 301) {
                    GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
                } else {
                    // Status 301 adopts a non-empty mgmtURL and then calls sendActivationLink
                    // again.
                    String mgmtUrl = this.result.optString("mgmtURL");
                    if (!mgmtUrl.isEmpty()) {
                        this.request.params.setMgmtUrl(mgmtUrl);
                    }
                    this.request.activation.sendActivationLink();
                }
            } else {
                // Status 1 shows the phone error on the activation screen.
                this.request.activation.showPhoneError(false);
            }
        } catch (JSONException e) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
            GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
        }
    }
}
