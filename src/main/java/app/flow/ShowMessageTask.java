/*
 * Shows the socket test's summary in the latency text of the network test screen;
 * SocketTestCallback posts it to the UI thread when the socket test finishes.
 */
package app.flow;

import android.view.View;

public final class ShowMessageTask implements Runnable {

    public final SocketTestCallback owner;
    public final String message;

    public ShowMessageTask(final SocketTestCallback task, final String message) {
        this.owner = task;
        this.message = message;
    }

    @Override
    public final void run() {
        owner.networkTest.latencyText.setVisibility(View.VISIBLE);
        owner.networkTest.latencyText.setText(message);
    }
}
