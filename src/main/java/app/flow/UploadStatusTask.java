/*
 * Shows the upload result message in the upload text and hides the test status text. Unlike the
 * download status task, it leaves the test state unchanged.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.UploadSpeedTestTask;

public final class UploadStatusTask implements Runnable {

    public final UploadSpeedTestTask owner;
    public final String message;

    public UploadStatusTask(final UploadSpeedTestTask task, final String message) {
        this.owner = task;
        this.message = message;
    }

    @Override
    public final void run() {
        owner.test.test.uploadText.setVisibility(View.VISIBLE);
        owner.test.test.uploadText.setText(message);
        owner.test.test.testStatusText.setVisibility(View.INVISIBLE);
    }
}
