/*
 * Shows the download result message on the network test screen and sets its state to 5. Leaving
 * state 4 ends the test thread's download wait, so that thread goes on to the upload test.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.DownloadSpeedTestTask;

public final class DownloadStatusTask implements Runnable {

    public final DownloadSpeedTestTask owner;
    public final String message;

    public DownloadStatusTask(final DownloadSpeedTestTask task, final String message) {
        this.owner = task;
        this.message = message;
    }

    @Override
    public final void run() {
        owner.test.test.downloadText.setVisibility(View.VISIBLE);
        owner.test.test.downloadText.setText(message);
        owner.test.test.state = 5;
    }
}
