/*
 * Applies the server reply to a password check from EnterPassword. A null reply opens
 * ErrorActivity and returns. Otherwise the status is tracked, validated, and switched on to show
 * an error, start authentication or a second factor, or rerun validation. Other statuses open the
 * lock or disabled-device screen or begin a password change. submitButton is made clickable again
 * after the switch, and also after a JSON error.
 */
package com.taldalio.login;

import android.os.Bundle;
import android.view.View;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.PasswordRequest;

import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordCheckResponseRunnable implements Runnable {
  public final PasswordRequest task;
  public final JSONObject response;

  public PasswordCheckResponseRunnable(PasswordRequest task, JSONObject response) {
    this.task = task;
    this.response = response;
  }

  @Override
  public final void run() {
    //handle server error
    if (response == null) {
      //should open error screen
      GeneralUtils.openScreen(task.password, ErrorActivity.class);
      return;
    }

    try {
      int status = response.getInt("status");
      String message = response.getString("message");
      // trId is empty when absent and is used only when starting a second factor.
      String trId = response.optString("trId");
      int devicetype = response.optInt("deviceapprovaltype", 0);

      Track.getInstance().trackSession("EnterPassword", status, message);

      // Validate status value
      if (!ParamValidator.checkStatus(status)) {
        GeneralUtils.showErrorScreen(task.password, "status param is not valid");
        return;
      }

      NuboParams nuboParams = NuboParams.getInstance();

      switch (status) {
        case 0:

          // Only a message equal to "Internal error", ignoring case, shows the internal-error
          // text; any other message shows the wrong-password text.
          if (message.equalsIgnoreCase("Internal error")) {
            EnterPassword.showError(task.password, task.password.getResources().getString(R.string.internalError));
          } else {
            EnterPassword.showError(task.password, task.password.getString(R.string.wrongPassword));
          }

          break;
        case 1:
          nuboParams.disconnect = false;
          nuboParams.passwordValidated = true;

          String auth_mode = nuboParams.secondFactorAuthType;
          // "none" goes straight to nuboAuthProcess; any other type is passed to startSecondFactor
          // with trId.
          if (auth_mode.equals("none")) {
            LoginController.getInstance().nuboAuthProcess(task.password);

          } else {
            GeneralUtils.startSecondFactor(task.password, auth_mode, trId);
          }
          break;
        case 2:
          Log.e("nubo.Debugger", "EnterPasscode::STATUS_EXPIRED_LOGIN_TOKEN");
          // The request could not revalidate on its own, so the validation flow runs again.
          LoginController.getInstance().checkValidation(task.password, true, null);
          break;
        case 4:
          // passwordLocked is set before either screen opens; the SMS route is taken when
          // smsActivation is set or devicetype is 3.
          NuboParams.getInstance().passwordLocked = true;
          if (NuboParams.getInstance().smsActivation || devicetype == 3) {
            GeneralUtils.openScreen(task.password, SMSEnterCode.class);
          } else {
            GeneralUtils.openScreen(task.password, PasswordLock.class);
          }

          break;
        case 5: {
          // Statuses 5 and 6 both store the status and admin contact before opening
          // DisableUserDevice; only 6 also stores orgName.
          nuboParams.disableStatus = status;
          nuboParams.adminName = response.optString("adminName").toString();
          nuboParams.adminEmail = response.optString("adminEmail").toString();
          GeneralUtils.openScreen(task.password, DisableUserDevice.class);
          break;
        }
        case 6: {
          nuboParams.disableStatus = status;
          nuboParams.adminName = response.optString("adminName").toString();
          nuboParams.adminEmail = response.optString("adminEmail").toString();
          //send admin name and admin email to disableUser activity
          nuboParams.orgName = response.optString("orgName").toString();
          GeneralUtils.openScreen(task.password, DisableUserDevice.class);
          break;
        }
        case 7: {
          // change password flow
          if (NuboParams.getInstance().passcodeType == 1) // select mode
          {
            // passcodeType 1 switches this screen into initMode so EnterPasswordClickListener runs
            // its two-step flow, keeping the current key in oldPasscode. Other types instead open
            // SelectPasscode with the key as old_passcode.
            task.password.initMode = true;
            task.password.submitButton.setClickable(true);
            task.password.passwordValue.setText("");
            task.password.passwordExpired.setVisibility(View.VISIBLE);
            task.password.passwordRequired.setVisibility(View.VISIBLE);
            task.password.passwordValue.setHint(R.string.selectPassword);
            task.password.passwordTitle.setText(R.string.selectPassword);
            task.password.oldPasscode = task.key;
          } else {
            Bundle b = new Bundle();
            b.putString("old_passcode", task.key);
            GeneralUtils.launchActivity(task.password, SelectPasscode.class, b, true);
          }
          break;
        }
        // Unlisted statuses leave the screen unchanged apart from re-enabling the button.
        default:
          break;

      }

    } catch (JSONException e) {
      //should never get here
      Log.e("nubo.Debugger", "checkPassword: you should never got here!", e);
      GeneralUtils.openScreen(task.password, ErrorActivity.class);
    }
    task.password.submitButton.setClickable(true);
  }
}
