package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.CreatePlayer;

import org.json.JSONObject;

/**
 * Activation call; the false flag differs from the OTP and passcode calls, which pass true.
 */
public final class ActivationRequest3 extends MgmtApiCall {

    public final CreatePlayer player;

    public ActivationRequest3(CreatePlayer player, String url) {
        super(false, url, null, false);
        this.player = player;
    }

    // Override the callback method from MgmtApiCall
    @Override
    public final void callback(JSONObject response) {
        // Post a task to the player's handler
        player.handler.post(new ActivationResultTask(this, response));
    }
}
