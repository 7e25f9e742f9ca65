/*
 * Runs the system ping binary for four packets at half-second intervals against
 * activity.serverAddress, reads all of its standard output, and appends each reported round-trip
 * value to activity.pingResult as comma-separated text. When no further match is found, it posts a
 * HostStatusUpdater built from this task to mainHandler. If starting or reading fails, the output
 * counts as empty and nothing is posted.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PingTask implements Runnable {

    public final NuboClientActivity activity;

    public PingTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String str;
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[] {"/system/bin/ping", "-c", "4", "-i", "0.5", String.valueOf(activity.serverAddress)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while (true) {
                int read = reader.read(buffer);
                // read returns -1 at end of stream; a count of 0 also ends the loop.
                if (read <= 0) {
                    break;
                }
                output.append(buffer, 0, read);
            }
            reader.close();
            str = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
            str = "";
        }

        if (!"".equals(str)) {
            // collect every round-trip time reported by ping
            int i = 0;
            int j = 0;
            do {
                // Example: for text containing "time=12.3 ms", substring(i + 5, j) yields "12.3",
                // pingResult gains "12.3, ", and the scan continues after " ms".
                i = str.indexOf("time=", 0);
                j = str.indexOf(" ms", 0);

                if (i != -1 && j != -1) {
                    activity.pingResult = activity.pingResult.concat(str.substring(i + 5, j) + ", ");
                    str = str.substring(j + 3, str.length());
                } else {
                    activity.mainHandler.post(new HostStatusUpdater(this));
                    return;
                }
            } while (true);
        }
    }
}
