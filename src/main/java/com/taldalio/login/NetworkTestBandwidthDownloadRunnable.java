/*
 * Shows the speed view and bandwidth layout on the network test screen reached through test.test,
 * and sets the status text to the download bandwidth message.
 */
package com.taldalio.login;

import android.view.View;

import app.flow.NetworkTestThread;

public final class NetworkTestBandwidthDownloadRunnable implements Runnable {
  public final NetworkTestThread test;

  public NetworkTestBandwidthDownloadRunnable(NetworkTestThread test) {
    this.test = test;
  }

  @Override
  public final void run() {
    test.test.speedView.setVisibility(View.VISIBLE);
    test.test.bandwidthLayout.setVisibility(View.VISIBLE);
    test.test.testStatusText.setText(test.test.getResources().getString(R.string.network_bandwidth_download));
  }
}
