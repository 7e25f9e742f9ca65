package app.flow;

import app.client.support2.SocketTestTask2;

import com.taldalio.login.NetworkTest;
import com.taldalio.util.Log;

/**
 * Socket test whose completion moves the network test from state 6 to 7.
 */
public final class SocketTestCallback extends SocketTestTask2 {

    public final NetworkTestThread owner;

    public SocketTestCallback(final NetworkTestThread controller, final NetworkTest task, final String gatewayUrl) {
        super(task, gatewayUrl);
        this.owner = controller;
    }

    @Override
    public final void onTestFinished(final String gSummary, final String gatewayUrl, final long gRtt) {
        Log.i("nubo.NetworkTest", "ControlerThread: socket test completed. summary: " + gSummary + " url: " + gatewayUrl + " rtt: " + gRtt);
        // networkTest is set before the probe thread starts; owner may not be set yet when a failed
        // connect ends the probe at once.
        // Leaving state 6 ends the waiting loop in the test thread.
        networkTest.state = 7;
        // The round-trip time is kept in latencyMs, cast down to int.
        networkTest.latencyMs = (int) gRtt;
        networkTest.runOnUiThread(new ShowMessageTask(this, gSummary));
    }
}
