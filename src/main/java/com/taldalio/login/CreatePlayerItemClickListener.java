/*
 * On any item click in the attached adapter view, resets the job title field to the rounded
 * background with paddingPx horizontal padding. This is the same styling CreatePlayerFocusListener
 * applies on focus loss.
 */
package com.taldalio.login;

import android.view.View;
import android.widget.AdapterView;

public final class CreatePlayerItemClickListener implements AdapterView.OnItemClickListener {
  public final CreatePlayer createPlayer;

  public CreatePlayerItemClickListener(CreatePlayer createPlayer) {
    this.createPlayer = createPlayer;
  }

  @Override
  public final void onItemClick(AdapterView arg0, View v, int arg2, long arg3) {
    createPlayer.jobTitleField.setBackgroundResource(R.drawable.rounded);
    createPlayer.jobTitleField.setPadding((int) createPlayer.paddingPx, 0, (int) createPlayer.paddingPx, 0);
  }
}
