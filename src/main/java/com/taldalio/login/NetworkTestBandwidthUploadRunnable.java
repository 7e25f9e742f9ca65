/*
 * Sets the network test screen's status text to the upload bandwidth message; unlike the download
 * step, it changes no visibility.
 */
package com.taldalio.login;

import app.flow.NetworkTestThread;

public final class NetworkTestBandwidthUploadRunnable implements Runnable {
  public final NetworkTestThread test;

  public NetworkTestBandwidthUploadRunnable(NetworkTestThread test) {
    this.test = test;
  }

  @Override
  public final void run() {
    test.test.testStatusText.setText(test.test.getResources().getString(R.string.network_bandwidth_upload));
  }
}
