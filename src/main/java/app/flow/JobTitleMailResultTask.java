/*
 * Processes the reply to the job-title mail request on the player's handler thread, posted by
 * JobTitleMailRequest. It only logs the outcome: status 0 logs a failure and status 1 a success,
 * while other accepted statuses pass silently. A status that ParamValidator refuses opens the
 * error screen. A null reply or malformed JSON is logged and otherwise leaves the current screen
 * as it is.
 */
package app.flow;

import com.taldalio.util.Log;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JobTitleMailResultTask implements Runnable {

    public final JobTitleMailRequest request;
    public final JSONObject response;

    public JobTitleMailResultTask(JobTitleMailRequest request, JSONObject response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public final void run() {
        try {
            if (response == null) {
                Log.e("nubo.Debugger", "send mail on job title not exist failed. JSON Object response is null");
                return;
            }

            // getInt throws JSONException when the field is missing or not a number; the catch at
            // the end handles it.
            int status = response.getInt("status");

            if (!ParamValidator.checkStatus(status)) {
                GeneralUtils.showErrorScreen(request.player, "status param is not valid");
                return;
            }

            switch (status) {
                case 0:
                    // Status 0: management returned an error response
                    Log.e("nubo.Debugger", "send mail on job title not exist failed. Error response received from management");
                    break;

                case 1:
                    // Status 1: General success
                    Log.e("nubo.Debugger", "send mail on job title not exist succedded.");
                    break;

                default:
                    // Unknown status
                    break;
            }

        } catch (JSONException e) {
            // General exception handler
            Log.e("nubo.Debugger", "Send mail on job title not exist failed. General Problem ?", e);
        }
    }
}
