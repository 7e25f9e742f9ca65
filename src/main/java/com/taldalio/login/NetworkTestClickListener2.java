/*
 * Starts the network test when runTests is tapped, by storing a new NetworkTestThread in
 * speedTester and starting it. When wifiDisable is set and the connection state is not 2, it
 * instead opens WifiDisableActivity. That class is looked up by name, and if it cannot be loaded,
 * ErrorActivity opens instead.
 */
package com.taldalio.login;

import android.view.View;

import app.client.support2.GeneralUtils;
import app.flow.NetworkTestThread;

import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

public final class NetworkTestClickListener2 implements View.OnClickListener {
  public final NetworkTest test;

  public NetworkTestClickListener2(NetworkTest test) {
    this.test = test;
  }

  @Override
  public final void onClick(View v) {
    if (v.getId() != R.id.runTests) {
      return;
    }

    if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2) {
      try {
        GeneralUtils.openScreen(test, Class.forName("com.taldalio.login.WifiDisableActivity"));
      } catch (ClassNotFoundException e) {
        Log.e("nubo.NetworkTest", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
        GeneralUtils.openScreen(test, ErrorActivity.class);
      }
      return;
    }

    test.speedTester = new NetworkTestThread(test);
    test.speedTester.start();
  }
}
