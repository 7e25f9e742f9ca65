/*
 * Sends a management call for CreatePlayer and posts the JSON reply, which may be null, to
 * JobTitleMailResultTask on the player's handler, so the reply is processed on that handler's
 * thread.
 */
package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.CreatePlayer;

import org.json.JSONObject;

public final class JobTitleMailRequest extends MgmtApiCall {

    public final CreatePlayer player;

    public JobTitleMailRequest(CreatePlayer player, String url) {
        super(false, url, null, false);
        this.player = player;
    }

    @Override
    public final void callback(JSONObject response) {
        // Post a task to the player's handler
        player.handler.post(new JobTitleMailResultTask(this, response));
    }
}
