/*
 * Drives the test through numbered states shared with the callbacks and UI tasks: 2 while the
 * login token is fetched, 6 during the optional gateway socket test, then 4 for the download and
 * again for the upload. Each wait loop sleeps 200 ms until a callback changes the state. State 8
 * or the screen's testRunning flag ends the thread early. UI changes are posted with
 * runOnUiThread, and the run-tests button is enabled again only after a complete run.
 */
package app.flow;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.login.DownloadSpeedTestTask;
import com.taldalio.login.NetworkTest;
import com.taldalio.login.NetworkTestBandwidthDownloadRunnable;
import com.taldalio.login.NetworkTestBandwidthUploadRunnable;
import com.taldalio.login.NetworkTestLatencyRunnable;
import com.taldalio.login.NetworkTestScoreTask;
import com.taldalio.login.UploadSpeedTestTask;
import com.taldalio.util.Log;

// Runs the network test steps one after another, polling the shared state of the test screen
public final class NetworkTestThread extends Thread {

    public final NetworkTest test;

    public NetworkTestThread(final NetworkTest task) {
        this.test = task;
    }

    @Override
    public final void run() {
        test.runOnUiThread(new NetworkTestButtonTask(test,false));
        test.state = 2;
        final NuboParams params = NuboParams.getInstance();
        test.state = 2;
        // progress share of each bandwidth test and the progress where the download test starts
        int i = 50;
        int currentProgress = 5;
        String gatewayUrl = ApiUrls.validateUrl("",
                params.getStoredDeviceId(), ClientApp.versionName,
                params.hideAppPackageName);
        final LoginTokenCallback task = new LoginTokenCallback(test,gatewayUrl);

        task.start();
        test.runOnUiThread(new ResetNetworkViewTask(this));
        // Leaves the loop once a callback moves the state away from 2 (LoginTokenCallback sets 3
        // or 8) or once testRunning is true.
        while(test.state == 2) {
            if(!test.testRunning) {
                try {
                    Thread.sleep(200L);
                }
                catch(InterruptedException e) {
                    // Ignore empty catch
                }
                continue;
            }
            break;
        }
        // A true testRunning here is treated as a stop request, as in every later wait loop.
        if(test.testRunning || test.state == 8) {
            Log.i("nubo.NetworkTest", "ControlerThread: stop");
            return;
        }
        test.speedView.setProgressInternal(5 / 100f);
        if(test.hasGateway) {
            // With a gateway, the socket test fills 5% to 30% of the gauge, so each bandwidth test
            // gets 35 and the two end at 30 + 35 + 35 = 100.
            i = 35;
            test.state = 6;
            test.runOnUiThread(new NetworkTestLatencyRunnable(this));
            Log.i("nubo.NetworkTest", "ControlerThread: start socket test");

            // The object is not kept; its onTestFinished sets state 7, which ends the wait below.
            new SocketTestCallback(this,test,test.gatewayUrl);
            while(true) {
                if(test.state != 6 || test.testRunning) {
                    if(test.testRunning || test.state == 8) {
                        Log.i("nubo.NetworkTest", "ControlerThread: stop");
                        return;
                    }
                    currentProgress = 30;
                    test.runOnUiThread(new ProgressStepTask(this));
                    break;
                }
                try {
                    Thread.sleep(200L);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("nubo.NetworkTest", "ControlerThread: start download test");
        // State 4 is set before the download task runs; DownloadStatusTask later sets 5, which
        // ends this wait.
        test.state = 4;
        (new DownloadSpeedTestTask(this, i, currentProgress)).execute(new String[] {
                test.managementUrl + "/html/player/10MB.dat"
        });
        test.runOnUiThread(new NetworkTestBandwidthDownloadRunnable(this));
        do {
            if(test.state != 4 || test.testRunning) {
                if(test.testRunning || test.state == 8) {
                    Log.i("nubo.NetworkTest", "ControlerThread: stop");
                    return;
                }
                Log.i("nubo.NetworkTest", "ControlerThread: start upload test");
                // The upload URL carries the login token from the shared parameters as a query
                // parameter.
                String uploadUrl = (new StringBuilder()).append("/file/uploadDummyFile?loginToken=").append(NuboParams.getInstance().loginToken).toString();
                // The same state 4 is used again for the upload wait, which ends only when
                // something moves the state off 4.
                test.state = 4;
                (new UploadSpeedTestTask(this, i, currentProgress + i)).execute(new String[] {
                        test.managementUrl + uploadUrl
                });
                test.runOnUiThread(new NetworkTestBandwidthUploadRunnable(this));
                do {
                    if(test.state != 4 || test.testRunning) {
                        if(test.testRunning || test.state == 8) {
                            Log.i("nubo.NetworkTest", "ControlerThread: stop");
                            return;
                        }
                        // Both tasks go onto the UI queue in this order, so the score is shown
                        // before the button is enabled again.
                        test.runOnUiThread(new NetworkTestScoreTask(this));
                        test.runOnUiThread(new NetworkTestButtonTask(test,true));
                        return;
                    }
                    try {
                        Thread.sleep(200L);
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                } while(true);
            }
            try {
                Thread.sleep(200L);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        } while(true);
    }
}
