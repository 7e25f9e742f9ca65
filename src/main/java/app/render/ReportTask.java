/*
 * Timer task that, on each run, has the OutputStreamManager send command 17 with -1 and the
 * current wall-clock milliseconds.
 */
package app.render;

import java.util.TimerTask;

public final class ReportTask extends TimerTask {
    public final OutputStreamManager sender;

    public ReportTask(OutputStreamManager stream) {
        super();
        sender = stream;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        sender.sendCmd((byte) 17, 0, Integer.valueOf(-1), Long.valueOf(now), Long.valueOf(0L));
    }
}
