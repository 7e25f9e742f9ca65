/*
 * Applies a client configuration reply to the shared NuboParams and then hands control back to the
 * login controller. A null reply, status 0 or malformed JSON opens ErrorActivity, and a status
 * rejected by ParamValidator shows an error screen. Status 1 stores the virtual keyboard key, the
 * second-factor settings and the FIDO fields, then calls validateAction with the request's
 * activity and target class. Any other status the validator accepts does nothing.
 */
package app.flow;

import android.text.TextUtils;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import com.taldalio.api.NuboParams;
import com.taldalio.login.ErrorActivity;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientConfResponseTask implements Runnable {
    public final JSONObject response;
    public final ClientConfRequest owner;

    public ClientConfResponseTask(final ClientConfRequest owner, final JSONObject response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {
        // The disconnect flag is cleared first, so it is reset even when the reply is null or
        // invalid.
        NuboParams.getInstance().disconnect = false;
        if (response == null) {
            GeneralUtils.openScreen(owner.activity, ErrorActivity.class);
            return;
        }
        try {

            // getInt and getString throw JSONException when status or message is missing, which
            // sends the flow to the catch block and ErrorActivity.
            int state = response.getInt("status");
            String message = response.getString("message");

            if (!ParamValidator.checkStatus(state)) {
                GeneralUtils.showErrorScreen(owner.activity, "status param is not valid");
                return;
            }

            switch (state) {
                case 0:
                    GeneralUtils.openScreen(owner.activity, ErrorActivity.class);
                    break;
                case 1:
                    String mtransKey = response.optString("mtranskey");
                    // An empty mtranskey keeps the previous virtualKeyboardTransKey.
                    if (!TextUtils.isEmpty(mtransKey)) {
                        owner.params.virtualKeyboardTransKey = mtransKey;
                    }
                    String authType = response.optString("secondFactorAuthType").toString();
                    // A missing or empty secondFactorAuthType in the reply sets the field to "none"; other
                    // values are stored as they are.
                    if (!authType.equals("")) {
                        owner.params.secondFactorAuthType = authType;
                        // Only "otp" reads more fields; "fido" and any other non-empty value is
                        // kept in secondFactorAuthType and nothing else is read.
                        if (!authType.equals("fido") && !authType.equals("otp")) {
                            // not fido or otp
                        } else {
                            if (authType.equals("otp")) {
                                // optInt returns 0 for a missing or non-numeric value, so a
                                // missing otpTimeout fails the check, is logged and leaves the
                                // earlier timeout in place; otpMaxTries works the same way.
                                int otpTimeout = response.optInt("otpTimeout");
                                if (otpTimeout > 0) {
                                    owner.params.otpTimeout = otpTimeout;
                                } else {
                                    Log.e("nubo.NuboParams", "error. invalid OTP timeout value");
                                }

                                int otpMaxTries = response.optInt("otpMaxTries");
                                if (otpMaxTries > 0) {
                                    owner.params.otpMaxTries = otpMaxTries;
                                } else {
                                    Log.e("nubo.NuboParams", "error. invalid MaxTries value");
                                }
                            }
                        }
                    } else {
                        // second factor not enabled.
                        owner.params.secondFactorAuthType = "none";
                    }

                    // The FIDO fields are overwritten on every status 1 reply whatever the auth
                    // type, and become empty strings when the keys are absent.
                    owner.params.fidoUrl = response.optString("fidoURL").toString();
                    owner.params.fidoSiteId= response.optString("fidoSiteId").toString();
                    owner.params.fidoSvcId = response.optString("fidoSvcId").toString();

                    Log.e("nubo.LoginController", "authType: " + authType + ", getSecondFactorAuthType: " + owner.params.secondFactorAuthType);
                    owner.controller.validateAction(owner.activity, owner.targetClass);
                    break;
                default:
                    break;
            }

        } catch (JSONException nfe) {
            Log.e("nubo.Debugger", "getClientConf: you should never got here!", nfe);
            GeneralUtils.openScreen(owner.activity, ErrorActivity.class);
        }
    }
}
