/*
 * Blocks the thread running it, checking activity.displayReady every 100 ms, and then posts a
 * DisplayReadyTask to the UI thread to start the session. The loop ends only when displayReady is
 * set, so the flag must be set by another thread.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class WaitForHeightTask implements Runnable {
    public final NuboClientActivity activity;
    public final boolean suspendConnRestart;

    public WaitForHeightTask(NuboClientActivity activity, boolean suspendConnRestart) {
        this.activity = activity;
        this.suspendConnRestart = suspendConnRestart;
    }

    @Override
    public final void run() {
        while (!activity.displayReady) {
            try {
                Log.i("nubo.NuboClientActivity", "Waiting for sHeight to be set");
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        activity.runOnUiThread(new DisplayReadyTask(this));
    }
}
