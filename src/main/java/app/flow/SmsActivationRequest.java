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
    public final String fullNumber;
    public final String ownerId;

    /**
     * A class constructor for SMS request.
     * initializes the class instance with the specified values.
     *
     * @param activation the SMSUserActivation
     * @param url        url parameters
     * @param params     the NuboParams object
     * @param fullNumber the full phone number, without "+"
     * @param ownerId    the owner id, stored as the email
     * @param id         not used
     */
    public SmsActivationRequest(final SMSUserActivation activation, final String url,
                                final NuboParams params, final String fullNumber, final String ownerId, int id) {
        // The id argument is accepted but never stored.
        super(true, url, null, false);
        this.activation = activation;
        this.params = params;
        this.fullNumber = fullNumber;
        this.ownerId = ownerId;
    }

    @Override
    public void callback(final JSONObject response) {
        // The response, which may be null, is passed on as is; handling happens on the screen's
        // handler.
        activation.handler.post(new ValidationResultRunnable(this, response));
    }
}
