/*
 * Applies the server reply to a set-password request made through ConfigRequest. Status 0 shows an
 * error, and 1 marks task.config as validated and starts authentication or the second factor.
 * Status 2 reruns validation, and any other status logs and opens ErrorActivity. The button is
 * re-enabled afterward, except when the reply was null or the status failed validation.
 */
package com.taldalio.login;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.ConfigRequest;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetPasswordResponseRunnable implements Runnable {
  public final ConfigRequest task;
  public final JSONObject response;

  public SetPasswordResponseRunnable(ConfigRequest task, JSONObject response) {
    this.task = task;
    this.response = response;
  }

  @Override
  public final void run() {
    try {

      if (response == null) {
        //should open error screen
        GeneralUtils.openScreen(task.password, ErrorActivity.class);
        return;
      }
      int status = response.getInt("status");
      String message = response.getString("message");
      String trId = response.optString("trId");

      Track.getInstance().trackSession("EnterPassword", status, message);

      // Validate status value
      if (!ParamValidator.checkStatus(status)) {
        GeneralUtils.showErrorScreen(task.password, "status param is not valid");
        return;
      }

      switch (status) {
        case 0:
          if (message.equalsIgnoreCase("Internal error")) {
            EnterPassword.showError(task.password, task.password.getResources().getString(R.string.internalError));
          } else {
            // Unlike the password check, any message other than "Internal error" is shown as the
            // server's own text.
            EnterPassword.showError(task.password, message);
          }

          break;
        case 1:
          // The flag and second-factor type come from task.config rather than from the NuboParams
          // singleton.
          task.config.passwordValidated = true;
          if (task.config.secondFactorAuthType.equals("none")) {
            LoginController.getInstance().nuboAuthProcess(task.password);

          } else {
            GeneralUtils.startSecondFactor(task.password, task.config.secondFactorAuthType, trId);
          }
          break;
        case 2:
          // This is the same checkValidation call the password check makes for status 2.
          LoginController.getInstance().checkValidation(task.password, true, null);
          break;
        default:
          Log.e("nubo.Debugger", "setPassword: unexpected status: " + response.getInt("status"));
          GeneralUtils.openScreen(task.password, ErrorActivity.class);
          break;
      }

    } catch (JSONException e) {
      Log.e("nubo.Debugger", "setPassword: Invalid json result from server", e);
      GeneralUtils.openScreen(task.password, ErrorActivity.class);
    }
    task.password.submitButton.setClickable(true);
  }
}
