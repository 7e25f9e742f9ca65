/*
 * Maps a download percentage onto the speed gauge as downloadCount times the percentage over 100,
 * plus downloadSize, using integer division. For example, 35, 40 and 30 give 14 + 30 = 44, set as
 * 0.44.
 */
package app.flow;

import com.taldalio.login.DownloadSpeedTestTask;

public final class DownloadProgressTask implements Runnable {

    public final Integer[] progress;
    public final DownloadSpeedTestTask owner;

    public DownloadProgressTask(final DownloadSpeedTestTask owner, final Integer[] progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void run() {
        int percentDownloaded = owner.downloadCount * progress[0] / 100 + owner.downloadSize;
        owner.test.test.speedView.setProgressInternal(percentDownloaded / 100f);
    }
}
