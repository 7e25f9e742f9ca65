/*
 * Retries activation or validation against the management server up to three times, two seconds
 * apart, on whatever thread runs it. Each try passes a one-slot results array to the controller
 * and reads slot 0 back. A reply with any status other than 8 stops the loop, while an empty slot
 * or status 8 leads to another try. After the third such try, an error screen names the management
 * URL.
 */
package app.flow;

import android.app.Activity;

import app.client.support2.GeneralUtils;
import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;
import com.taldalio.util.Log;

import org.json.JSONObject;

public final class MgmtRetryRunnable implements Runnable {
    public final boolean activate;
    public final Activity activity;
    public final NuboParams config;
    public final LoginController controller;
    public final boolean allowAutoValidate;

    public MgmtRetryRunnable(LoginController controller, NuboParams config, boolean activate, Activity activity, boolean allowAutoValidate) {
        this.controller = controller;
        this.config = config;
        this.activate = activate;
        this.activity = activity;
        this.allowAutoValidate = allowAutoValidate;
    }

    @Override
    public final void run() {
        int numOfRetries;

        // One-slot array used as an out parameter: sendActivate and sendValidate receive it, and
        // the loop reads results[0] after each call.
        JSONObject[] results = new JSONObject[1];
        String currentMgmtUrl = this.config.getMgmtUrl();

        int retryAttemptNum = 0;
        while (retryAttemptNum < 3) {
            numOfRetries = retryAttemptNum + 1;
            Log.i("nubo.LoginController", "mgmtRetryHandler. currentMgmtUrl: " + currentMgmtUrl + ", numOfRetries: " + numOfRetries);

            LoginController controller;
            if (this.activate) {
                String userId;
                // In hidden mode activation uses the config's virtual email; otherwise it uses the
                // provisioning user id from NuboParams.
                if (NuboParams.getInstance().hideNuboApp) {
                    controller = this.controller;
                    userId = this.config.getVirtualEmail();

                } else {
                    controller = this.controller;
                    userId = NuboParams.getProvisioningUserId();
                }
                controller.sendActivate(userId, this.activity, this.allowAutoValidate, results);

            } else {
                controller = this.controller;
                controller.sendValidate(this.config, this.activity, this.allowAutoValidate, results, null);
            }
            // any response other than status 8 (data center unavailable) ends the retries
            if (results[0] != null && results[0].optInt("status") != 8) {
                return;
            }

            // The sleep follows every failed try, the last included, so three failures wait 3 ×
            // 2000 ms = 6 s before the error screen. An interrupt only shortens one wait.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            retryAttemptNum = numOfRetries;
        }

        boolean wasNotAbleToConnectToMgmgtAPIs = currentMgmtUrl.equals("") || currentMgmtUrl
                .equals("");
        Log.e("nubo.LoginController", "mgmtRetryHandler. cannot switch mgmt url. currentMgmgtUrl: " + currentMgmtUrl + " mgmtUrl1: " +" mgmtUrl2: ");
        // Reached only after all three tries end with no reply or with status 8.
        GeneralUtils.showErrorScreen(this.activity, "Failed to connect to mgmt url: " + currentMgmtUrl);
    }
}
