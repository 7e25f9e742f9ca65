/*
 * Opens the next screen from the greeting. createPlayerBtn leads to CreatePlayer. existingUserBtn
 * leads to SMSUserActivation when smsActivation is set, or to ExistingUserActivation otherwise.
 * The greeting then finishes.
 */
package com.taldalio.login;

import android.view.View;

import app.client.support2.GeneralUtils;

import com.taldalio.api.NuboParams;

public final class GreetingClickListener implements View.OnClickListener {
  public final GreetingActivity activity;

  public GreetingClickListener(GreetingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    Class<?> newActivity = null;
    int id = v.getId();

    boolean go = false;
    if (id == R.id.createPlayerBtn) {
      newActivity = CreatePlayer.class;
      go = true;
    } else if (id == R.id.existingUserBtn) {
      go = true;
      if (NuboParams.getInstance().smsActivation)
        newActivity = SMSUserActivation.class;
      else
        newActivity = ExistingUserActivation.class;
    }
    // go stays false for any other view, so nothing opens and the activity stays.
    if (go) {
      GeneralUtils.openScreen(activity, newActivity);
      activity.finish();
    }
  }
}
