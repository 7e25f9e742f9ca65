/*
 * Mirrors DownloadSpeedTestTask for uploads. It formats the rate, stores uploadKbps and sets state
 * on the screen reached through test.test. It then posts UploadStatusTask, and forwards progress
 * to UploadProgressTask on the UI thread. The count and size are only stored here.
 */
package com.taldalio.login;

import app.flow.NetworkTestThread;
import app.flow.UploadProgressTask;
import app.flow.UploadStatusTask;

import com.taldalio.util.Log;
import com.taldalio.util.speedtest.UploadSpeedTask;

public final class UploadSpeedTestTask extends UploadSpeedTask {
  public final NetworkTestThread test;
  public final int uploadSize;
  public final int uploadCount;

  public UploadSpeedTestTask(NetworkTestThread test, int uploadCount, int uploadSize) {
    this.test = test;
    this.uploadCount = uploadCount;
    this.uploadSize = uploadSize;
  }

  @Override
  public final void onPostExecute(Long result) {
    long bytesPerSecond = result;
    // Rates above 2048 KB/s switch to MB/s, computed from the truncated value. For example,
    // 2,200,000 bytes per second gives 2148 KB/s, shown as about 2.10 MB/s.
    long kbPerSecond = bytesPerSecond / 1024;
    String rate;
    if (kbPerSecond > 2048) {
      double mbPerSecond = kbPerSecond / 1024.0;
      rate = test.test.getString(R.string.network_test_mbps, mbPerSecond);
    } else
      rate = test.test.getString(R.string.network_test_kbps, kbPerSecond);

    String title = test.test.getString(R.string.network_test_upload_rate, rate);
    Log.i("nubo.NetworkTest", "onUploadFinished. " + title);

      // The upload rate is stored in uploadKbps, and the state then moves to 5.
      test.test.uploadKbps= (int)kbPerSecond;
    test.test.state = 5;
    test.test.runOnUiThread(new UploadStatusTask(this, title));
  }

  @Override
  public final void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    Log.i("nubo.NetworkTest", "Upload. onProgressUpdate: " + progress[0]);
    test.test.runOnUiThread(new UploadProgressTask(this, progress));
  }
}
