package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.NuboParams;
import com.taldalio.login.SMSUserActivation;
import com.taldalio.login.ValidationResultRunnable;

import org.json.JSONObject;

/**
 * Request sent from the SMS activation screen.
 * Its response is posted to the screen's handler.
 */
public final class SmsActivationRequest extends MgmtApiCall {

    public final SMSUserActivation activation;
    public final NuboParams params;
    public final String firstParam;
    public final String secondParam;

    /**
     * A class constructor for SMS request.
     * initializes the class instance with the specified values.
     *
     * @param activation the SMSUserActivation
     * @param url        url parameters
     * @param params     the NuboParams object
     * @param firstParam  the full phone number, without "+"
     * @param secondParam the owner id, stored as the email
     * @param id         not used
     */
    public SmsActivationRequest(final SMSUserActivation activation, final String url,
                                final NuboParams params, final String firstParam, final String secondParam, int id) {
        // The id argument is accepted but never stored.
        super(true, url, null, false);
        this.activation = activation;
        this.params = params;
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }

    @Override
    public void callback(final JSONObject response) {
        // The response, which may be null, is passed on as is; handling happens on the screen's
        // handler.
        activation.handler.post(new ValidationResultRunnable(this, response));
    }
}
