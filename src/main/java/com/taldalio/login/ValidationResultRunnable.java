package com.taldalio.login;

import android.content.res.Resources;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.SmsActivationRequest;

import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server reply to the phone/email check on the main thread and routes to the next
 * screen.
 */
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
            JSONObject jSONObject = this.result;
            // A null result means the request failed; the error screen opens.
            if (jSONObject == null) {
                GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
                return;
            }
            int i = jSONObject.getInt("status");
            String string = this.result.getString("message");
            Track instance = Track.getInstance();
            String result = "ExistingUser";
            instance.trackSession(result, i, string);
            // Status values rejected by the validator never reach the branches below.
            if (!ParamValidator.checkStatus(i)) {
                GeneralUtils.showErrorScreen(this.request.activation, "status param is not valid");
            } else if (i == 0) {
                // Status 0: store the activation key, phone with a leading "+", email and optional
                // new management URL, then go to code entry.
                this.request.params.setActivationKey(this.result.getString("activationKey"));
                NuboParams nuboParams = this.request.params;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("+");
                stringBuilder.append(this.request.fullNumber);
                nuboParams.phoneNumber = stringBuilder.toString();
                this.request.params.email = this.request.ownerId;
                String optString = this.result.optString("mgmtURL");
                if (!optString.isEmpty()) {
                    result = "nubo.Debugger";

                    Log.e(result, "Change Management URL to: ".concat(optString));
                    this.request.params.setMgmtUrl(optString);
                }
                this.request.params.saveLoginDetails();
                SMSUserActivation sMSUserActivation = this.request.activation;
                int i2 = SMSUserActivation.DEFAULT_STATE;
                sMSUserActivation.getClass();
                GeneralUtils.openScreen(sMSUserActivation, SMSEnterCode.class);
                sMSUserActivation.finish();
            } else if (i != 1) {
                // Status 3: details are saved, then either a phone error or user creation,
                // depending on createuserdisable.
                if (i == 3) {
                    this.request.params.email = this.request.ownerId;
                    NuboParams nuboParams2 = this.request.params;
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("+");
                    stringBuilder2.append(this.request.fullNumber);
                    nuboParams2.phoneNumber = stringBuilder2.toString();
                    this.request.params.saveLoginDetails();
                    Resources resources = this.request.activation.getResources();
                    int i3 = R.bool.createuserdisable;
                    if (resources.getBoolean(i3)) {
                        SMSUserActivation sMSUserActivation2 = this.request.activation;
                        int i4 = SMSUserActivation.DEFAULT_STATE;
                        sMSUserActivation2.showPhoneError(false);
                    } else {
                        GeneralUtils.openScreen(this.request.activation, CreatePlayer.class);
                    }
                } else if (i != 301) {
                    GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
                } else {
                    String mgmtUrl = this.result.optString("mgmtURL");
                    if (!mgmtUrl.isEmpty()) {
                        this.request.params.setMgmtUrl(mgmtUrl);
                    }
                    SMSUserActivation sMSUserActivation3 = this.request.activation;
                    int i5 = SMSUserActivation.DEFAULT_STATE;
                    sMSUserActivation3.sendActivationLink();
                }
            } else {
                // Status 1 shows the phone error.
                SMSUserActivation sMSUserActivation4 = this.request.activation;
                int i6 = SMSUserActivation.DEFAULT_STATE;
                sMSUserActivation4.showPhoneError(false);
            }
        } catch (JSONException e) {
            Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
            GeneralUtils.openScreen(this.request.activation, ErrorActivity.class);
        }
    }
}
