/*
 * Handles the create-player button. When the device reports an active network that is connected or
 * connecting, it hands off to CreatePlayer.submitForm. Otherwise it shows a toast, opens
 * ErrorActivity and makes createButton clickable again.
 */
package com.taldalio.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import app.client.support2.GeneralUtils;

public final class CreatePlayerClickListener implements View.OnClickListener {
  public final CreatePlayer createPlayer;

  public CreatePlayerClickListener(CreatePlayer createPlayer) {
    this.createPlayer = createPlayer;
  }

  @Override
  public final void onClick(View v) {
    if (v.getId() == R.id.createPlayerButton) {
      ConnectivityManager conman = (ConnectivityManager) createPlayer.getApplicationContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo abi = conman.getActiveNetworkInfo();
      // getActiveNetworkInfo can return null when no network is active, so that is checked before
      // isConnectedOrConnecting.
      if (abi != null && abi.isConnectedOrConnecting()) {
        CreatePlayer.submitForm(createPlayer);
      } else {
        Toast.makeText(createPlayer, "No Internet Connection", Toast.LENGTH_LONG).show();
        GeneralUtils.openScreen(createPlayer, ErrorActivity.class);
        // setClickable(true) lets a later tap reach this listener again.
        createPlayer.createButton.setClickable(true);
      }
    }
  }
}
