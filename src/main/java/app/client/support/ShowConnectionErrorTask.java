/*
 * Calls activity.startSession(true) when run, so starting the session can be queued as a Runnable.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class ShowConnectionErrorTask implements Runnable {

    public final NuboClientActivity activity;

    public ShowConnectionErrorTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startSession(true);
    }
}
