/*
 * Applies the server reply to an activation request for ExistingUserActivation. A null reply or
 * malformed JSON opens ErrorActivity. Otherwise the status is tracked, checked with
 * ParamValidator.checkStatus, and switched on. Depending on the status it saves the activation key
 * and moves on, shows an email error, opens CreatePlayer, or requests the link again.
 */
package com.taldalio.login;

import app.client.support2.GeneralUtils;
import app.client.support2.ParamValidator;
import app.flow.ActivationRequest;

import com.taldalio.api.Track;
import com.taldalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExistingUserResponseRunnable implements Runnable {
  public final ActivationRequest task;
  public final JSONObject response;

  public ExistingUserResponseRunnable(ActivationRequest task,
                               JSONObject response) {
    this.task = task;
    this.response = response;
  }

  @Override
  public final void run() {
    try {

      //handle server error
      if (response == null) {
        GeneralUtils.openScreen(task.activation, ErrorActivity.class);
        return;
      }

      int status = response.getInt("status");
      String message = response.getString("message");
      // deviceapprovaltype defaults to 0 when absent; its value 3 matters only in the status 0
      // branch.
      int devicetype = response.optInt("deviceapprovaltype", 0);
      Log.d("nubo.Debugger", "deviceApprovalType: " + devicetype);
      // Tracking runs before validation, so an invalid status is still recorded.
      Track.getInstance().trackSession("ExistingUser", status, message);
      // Validate status value
      if (!ParamValidator.checkStatus(status)) {
        GeneralUtils.showErrorScreen(task.activation, "status param is not valid");
        return;
      }

      switch (status) {
        case 0:
          // getString throws JSONException if activationKey is missing, which reaches the catch
          // block and opens the error screen before config is changed.
          task.config.setActivationKey(response.getString("activationKey"));
          task.config.email = task.email;

          String mgmtURL = response.optString("mgmtURL");
          // optString yields an empty string when mgmtURL is absent, so the URL changes only when
          // the reply supplies one.
          if (!mgmtURL.isEmpty()) {
            Log.e("nubo.Debugger", "Change Management URL to: " + mgmtURL);
            task.config.setMgmtUrl(mgmtURL);
          }
          task.config.saveLoginDetails();
          if (devicetype == 3) {
            GeneralUtils.openScreen(task.activation, SMSEnterCode.class);
          } else {
            GeneralUtils.openScreen(task.activation, ActivationLink.class);
          }
          break;
        case 1:
          task.activation.showEmailError(task.mode, false, false);
          break;
        case 3:
          task.config.email = task.email;
          task.config.saveLoginDetails();

          // With createuserdisable set, status 3 shows the same email error as status 1, though
          // the email has already been saved.
          if(!task.activation.getResources().getBoolean(R.bool.createuserdisable)) {
            // move to createplayer activtiy
            GeneralUtils.openScreen(task.activation, CreatePlayer.class);
          }
          else
          {
            task.activation.showEmailError(task.mode, false, false);

          }

          break;
        case 5:
          task.activation.showEmailError(task.mode, false, true);
          break;
        case 301:

          // Switch cases share one scope, so the mgmtURL variable declared in case 0 is reassigned
          // here.
          mgmtURL = response.optString("mgmtURL");

          if (!mgmtURL.isEmpty()) {
            task.config.setMgmtUrl(mgmtURL);
          }

          // The link is requested again with the same email, after any new management URL from
          // this reply has been set.
          ExistingUserActivation.sendActivationLink(task.activation, task.email);

          break;
        default:
          GeneralUtils.openScreen(task.activation, ErrorActivity.class);
          break;
      }

    } catch (JSONException e) {
      Log.e("nubo.Debugger", "checkValidation: Invalid json result from server", e);
      GeneralUtils.openScreen(task.activation, ErrorActivity.class);
    }
  }
}
