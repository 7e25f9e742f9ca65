package app.contactsync;

import com.taldalio.util.Log;

import java.util.TimerTask;

public final class SyncTimeoutTask extends TimerTask {
    public final StackManager adapter;

    public SyncTimeoutTask(StackManager a) {
        super();
        adapter = a;
    }

    /**
     * Runs on the Timer's thread. It clears the flag so the next onPerformSync is not refused.
     */
    @Override
    public void run() {
        Log.i("nubo.SyncAdapterImpl", "timeout waiting response of sync data");
        adapter.inProgress = false;
        adapter.timeoutTimer = null;
    }
}
