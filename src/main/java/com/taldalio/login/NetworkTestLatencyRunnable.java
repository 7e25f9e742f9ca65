/*
 * Makes the bandwidth layout visible on the network test screen reached through test.test and
 * shows the latency message as status text.
 */
package com.taldalio.login;

import android.view.View;

import app.flow.NetworkTestThread;

public final class NetworkTestLatencyRunnable implements Runnable {
  public final NetworkTestThread test;

  public NetworkTestLatencyRunnable(NetworkTestThread test) {
    this.test = test;
  }

  @Override
  public final void run() {
    test.test.bandwidthLayout.setVisibility(View.VISIBLE);
    test.test.testStatusText.setText(test.test.getResources().getText(R.string.network_test_latency));
  }
}
