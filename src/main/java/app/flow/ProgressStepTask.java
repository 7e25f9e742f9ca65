/*
 * Sets the speed gauge to 30%, the point where the socket test's share ends and the download test
 * begins.
 */
package app.flow;

public final class ProgressStepTask implements Runnable {

    public final NetworkTestThread thread;

    public ProgressStepTask(final NetworkTestThread task) {
        this.thread = task;
    }

    @Override
    public final void run() {
        final float progress = 30 / 100f;
        thread.test.speedView.setProgressInternal(progress);
    }
}
