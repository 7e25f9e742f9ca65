/*
 * Clears the network test screen before a new run. It hides the bandwidth area and gauge, empties
 * the three result texts and hides the status and rating texts. It then resets, starts and shows
 * the gauge, and shows an empty status text.
 */
package app.flow;

import android.view.View;

import com.taldalio.login.NetworkTest;

public final class ResetNetworkViewTask implements Runnable {

    public final NetworkTestThread owner;

    public ResetNetworkViewTask(final NetworkTestThread task) {
        this.owner = task;
    }

    @Override
    public final void run() {
        NetworkTest test = owner.test;

        // GONE views also free their layout space, unlike the INVISIBLE ones
        // below.
        int i = View.GONE;
        test.bandwidthLayout.setVisibility(i);
        test.speedView.setVisibility(i);
        test.downloadText.setText("");
        test.uploadText.setText("");
        test.latencyText.setText("");
        i = View.INVISIBLE;
        test.testStatusText.setVisibility(i);
        test.overallRatingText.setVisibility(i);
        test.overallRatingTitleText.setVisibility(i);
        // The gauge is hidden above and shown again here, so it appears only after it has been
        // reset and started.
        owner.test.speedView.reset();
        owner.test.speedView.start();
        owner.test.speedView.setVisibility(View.VISIBLE);
        owner.test.testStatusText.setVisibility(View.VISIBLE);
        owner.test.testStatusText.setText("");
    }
}
