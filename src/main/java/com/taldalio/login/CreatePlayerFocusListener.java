/*
 * When the job title field loses focus, restores its rounded background and re-applies paddingPx
 * as horizontal padding.
 */
package com.taldalio.login;

import android.view.View;

public final class CreatePlayerFocusListener implements View.OnFocusChangeListener {
  public final CreatePlayer createPlayer;

  public CreatePlayerFocusListener(CreatePlayer createPlayer) {
    this.createPlayer = createPlayer;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      createPlayer.jobTitleField.setBackgroundResource(R.drawable.rounded);
      // setBackgroundResource can replace padding with the drawable's own, so padding is set
      // afterward.
      createPlayer.jobTitleField.setPadding((int) createPlayer.paddingPx, 0, (int) createPlayer.paddingPx, 0);
    }
  }
}
