/*
 * Maps the socket test's own percentage onto the gauge with truncating integer arithmetic, for
 * example 50% gives 50*25/100+5 = 17, then 0.17.
 */
package app.flow;

public final class ProgressUpdateTask implements Runnable {

    public final SocketTestCallback owner;
    public final int percent;

    public ProgressUpdateTask(final SocketTestCallback task, final int percent) {
        this.owner = task;
        this.percent = percent;
    }

    @Override
    public final void run() {
        // the socket test covers 25% of the progress, starting at 5%
        int progress1 = percent * 25 / 100 + 5;

        float progress = progress1 / 100f;
        owner.owner.test.speedView.setProgressInternal(progress);
    }
}
