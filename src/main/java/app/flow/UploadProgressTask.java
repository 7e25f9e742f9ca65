/*
 * Maps an upload percentage onto the gauge as uploadCount times the percentage over 100, plus
 * uploadSize, using integer division. For example, 35, 60 and 65 give 21 + 65 = 86, set as 0.86.
 */
package app.flow;

import com.taldalio.login.UploadSpeedTestTask;

public final class UploadProgressTask implements Runnable {
    public final UploadSpeedTestTask owner;
    public final Integer[] progress;

    public UploadProgressTask(final UploadSpeedTestTask owner, final Integer[] progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void run() {

        int percentUploaded = owner.uploadCount * progress[0] / 100 + owner.uploadSize;
        owner.test.test.speedView.setProgressInternal(percentUploaded / 100f);
    }
}
