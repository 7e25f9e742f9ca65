/*
 * On the send button, builds the address from emailField and passes it to
 * ExistingUserActivation.sendActivationLink, appending defaultDomain when hasDefaultDomain is set.
 * On the create-player button it disables both buttons, opens CreatePlayer and finishes the
 * activity.
 */
package com.taldalio.login;

import android.view.View;

import app.client.support2.GeneralUtils;

public final class ExistingUserClickListener implements View.OnClickListener {
  public final ExistingUserActivation activity;

  public ExistingUserClickListener(ExistingUserActivation activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    int id = v.getId();
    if (id == R.id.nbSendButton) {
      String emailWithDomain;
      if (activity.hasDefaultDomain) {
        // The domain is concatenated directly, so any separator must already be part of
        // defaultDomain.
        emailWithDomain = activity.emailField.getText().toString() + activity.defaultDomain;
      } else {
        emailWithDomain = activity.emailField.getText().toString();
      }
      ExistingUserActivation.sendActivationLink(activity, emailWithDomain);
    } else if (id == R.id.nbCreatePlayer) {
      activity.sendButton.setEnabled(false);
      activity.createPlayerButton.setEnabled(false);

      GeneralUtils.openScreen(activity, CreatePlayer.class);
      activity.finish();
    }
  }
}
