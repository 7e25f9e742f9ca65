/*
 * Enables or disables the run-tests button and its clickability together; the test thread posts it
 * with false at the start and true once a full run ends.
 */
package app.flow;

import com.taldalio.login.NetworkTest;

public final class NetworkTestButtonTask implements Runnable {

    public final NetworkTest task;
    public final boolean enable;

    public NetworkTestButtonTask(final NetworkTest task, final boolean enable) {
        this.task = task;
        this.enable = enable;
    }

    @Override
    public final void run() {
        task.runTestsButton.setEnabled(enable);
        task.runTestsButton.setClickable(enable);
    }
}
