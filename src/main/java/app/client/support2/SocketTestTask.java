/*
 * Timer task that drives a connection probe through state kept on a shared SocketTestTask2. Each
 * run raises the counter. While the counter is at most 6 and the probe is not finished, it sends a
 * command with code 35 carrying the login token through a headless OutputStreamManager created on
 * first use. Once the counter reaches 10, or finished is set, it marks the probe finished and
 * closes dcReader.
 */
package app.client.support2;

import android.text.TextUtils;

import app.render.OutputStreamManager;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

/**
 * <p>
 * SocketTestTask
 * </p>
 *
 * <p>
 * Socket background task
 * </p>
 */

public final class SocketTestTask extends TimerTask {

    private static final String TAG = "SocketTestTask";

    public final SocketTestTask2 socketTest;

    public SocketTestTask(SocketTestTask2 socketTest) {
        this.socketTest = socketTest;
    }

    @Override
    public final void run() {
        // The counter lives on socketTest, so another task sharing that object continues the same
        // count.
        socketTest.counter++;
        // Sends up to 6 ping commands, then closes the input stream once 10 runs are reached
        if (socketTest.counter <= 6 && !socketTest.finished) {

            if (socketTest.manager == null) {
                socketTest.manager = OutputStreamManager.createHeadless();
            }

            long std = System.currentTimeMillis();

            String host = NuboParams.getInstance().loginToken;
            // With an empty login token the run sends nothing and playerCmdIndex does not advance.
            if (!TextUtils.isEmpty(host)) {
                Log.i(TAG, "SocketTestTask run. send player cmd. mCounter: " + socketTest.counter + ", playerCmdIndex: " +
                        socketTest.playerCmdIndex);

                // While playerCmdIndex is 0 the command carries -1 in place of the index.
                if (socketTest.playerCmdIndex == 0) {
                    socketTest.manager.sendCmd(
                            (byte) 35,
                            -1000,
                            host,
                            -1,
                            std);

                } else {
                    socketTest.manager.sendCmd(
                            (byte) 35,
                            -1000,
                            host,
                            socketTest.playerCmdIndex,
                            std);
                }
                socketTest.playerCmdIndex++;
            }

        } else if (socketTest.counter >= 10 || socketTest.finished) {
            socketTest.finished = true;
            try {
                InputStream inputStream = socketTest.dcReader;
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }
}
