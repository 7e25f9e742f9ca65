/*
 * Receives a download speed result and formats the rate for the network test screen reached
 * through test.test. It stores that rate on the screen and posts DownloadStatusTask and
 * DownloadProgressTask through runOnUiThread. The count and size given to the constructor are only
 * stored here.
 */
package com.taldalio.login;

import app.flow.DownloadProgressTask;
import app.flow.DownloadStatusTask;
import app.flow.NetworkTestThread;

import com.taldalio.util.Log;
import com.taldalio.util.speedtest.SpeedTestTask;

public final class DownloadSpeedTestTask extends SpeedTestTask {
  public final NetworkTestThread test;
  public final int downloadSize;
  public final int downloadCount;

  public DownloadSpeedTestTask(NetworkTestThread test,
                               int downloadCount,
                               int downloadSize) {
    this.test = test;
    this.downloadCount = downloadCount;
    this.downloadSize = downloadSize;
  }

  @Override
  public final void onPostExecute(Long result) {
    long bytesPerSecond = result;
    // Integer division truncates before the MB/s conversion. For example, 3,000,000 bytes per
    // second gives 2929 KB/s, which is above 2048 and so shows as about 2.86 MB/s.
    long kbPerSecond = bytesPerSecond / 1024;
    String rate;
    if (kbPerSecond > 2048) {
      double mbPerSecond = kbPerSecond / 1024.0;
      rate = test.test.getString(R.string.network_test_mbps, mbPerSecond);
    } else
      rate = test.test.getString(R.string.network_test_kbps, kbPerSecond);

    String title = test.test.getString(R.string.network_test_download_rate, rate);
    Log.i("nubo.NetworkTest", "onDownloadFinished. " + title);

    // The download rate is stored in downloadKbps.
    test.test.downloadKbps= (int)kbPerSecond;
    test.test.runOnUiThread(new DownloadStatusTask(this, title));
  }

  @Override
  public final void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    Log.i("nubo.NetworkTest", "Download. onProgressUpdate: " + progress[0]);
    test.test.runOnUiThread(new DownloadProgressTask(this, progress));
  }
}
