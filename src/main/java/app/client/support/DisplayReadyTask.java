/*
 * Runnable posted to the UI thread by WaitForHeightTask once the display is ready; it starts the
 * activity's session with the holder's suspendConnRestart flag.
 */
package app.client.support;

import com.taldalio.util.Log;

public final class DisplayReadyTask implements Runnable {
    public final WaitForHeightTask holder;

    public DisplayReadyTask(WaitForHeightTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        Log.i("nubo.NuboClientActivity", "mDisplayParamsReady. Start session");
        holder.activity.startSession(holder.suspendConnRestart);
    }
}
