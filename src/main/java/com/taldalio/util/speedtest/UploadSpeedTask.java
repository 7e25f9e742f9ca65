/*
 * Measures upload throughput by POSTing five random-byte payloads to the URL given as the first
 * argument and reading each response up to its declared length. After each round it publishes
 * percent done and the running rate in bits per second. Its result is the overall rate, or null
 * when any step throws. Rates are bytes times 8000 over elapsed milliseconds, counted from before
 * the first connection, so setup and response time are included.
 */
package com.taldalio.util.speedtest;

import android.os.AsyncTask;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

abstract public class UploadSpeedTask extends AsyncTask<String, Integer, Long> {

    /**
     * Set from the first argument at the start of doInBackground.
     */
    public String url;
    /**
     * Total bytes sent across all rounds, 10,000,000; each round sends a fifth of it.
     */
    public final int chunkSize = 10000*1000;

    @Override
    public final Long doInBackground(String... args) {
        url = args[0];
        // Stays null if anything below throws, since the catch only logs.
        Long bps = null;
        Log.i("UploadTest", "doInBackground: " + url);
        try {
            long beginTime = System.currentTimeMillis();
            URL uploadUrl = new URL(url);
            int iterations = 5;
            long totTransferredLength = 0;
            // 10,000,000 / 5 = 2,000,000 bytes per POST.
            int chunksCommonSize = chunkSize/iterations;

            Log.i("UploadTest", "doInBackground: iterations: " + iterations + " chunkSize: " + chunksCommonSize);
            for(int i=0; i<iterations; i++) {
                HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
                // Uses the shared socket factory for HTTPS when one is configured; otherwise the
                // platform default applies.
                if (connection instanceof HttpsURLConnection && NuboParams.getInstance().tlsContext != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(NuboParams.getInstance().tlsContext);
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf(chunksCommonSize));
                connection.setRequestProperty("Connection", "Keep-Alive");

                // generating random binary payload for upload
                Random R = new Random();
                byte[] payload = new byte[chunksCommonSize];
                byte[] buffer;

                int BLOCK_SIZE = 64 * 1000;
                // With 2,000,000 bytes, 31 full 64,000-byte blocks fill 1,984,000 bytes, and the
                // last block holds the remaining 16,000.
                int nBlocks = chunksCommonSize / BLOCK_SIZE;
                int lastBlockSize = chunksCommonSize % BLOCK_SIZE;

                for (int k = 0; k < nBlocks; k++) {
                    buffer = new byte[BLOCK_SIZE];
                    R.nextBytes(buffer);
                    System.arraycopy(buffer, 0, payload, k * BLOCK_SIZE, BLOCK_SIZE);
                }
                if (lastBlockSize > 0) {
                    buffer = new byte[lastBlockSize];
                    R.nextBytes(buffer);
                    System.arraycopy(buffer, 0, payload, nBlocks * BLOCK_SIZE, lastBlockSize);
                }

                OutputStream os = connection.getOutputStream();
                os.write(payload);

                // Counted as transferred once written, before the server has answered.
                totTransferredLength = totTransferredLength + chunksCommonSize;

                Log.i("UploadTest", "doInBackground: before getResponseCode. ");
                // getResponseCode completes the request, so a round is not finished until the
                // server replies.
                int rCode = connection.getResponseCode();

                Log.i("UploadTest", "doInBackground: responseCode: " + rCode);
                String responseId = connection.getHeaderField("Content-Length");
                Log.i("UploadTest", "doInBackground: contentLength: " + responseId);

                // The response must carry a numeric Content-Length; a missing or non-numeric
                // header throws and ends the test with a null result.
                int serverRespLen = Integer.parseInt(responseId);

                InputStream is = connection.getInputStream();
                InputStream bis = new BufferedInputStream(is);
                byte[] buf = new byte[100 * 1024];

                int len;
                long total;
                len = 0;
                total = 0;
                serverRespLen = Integer.parseInt(connection.getHeaderField("Content-Length"));

                while((len = bis.read(buf)) != -1) {
                    Log.i("UploadTest", "doInBackground: len: " + len);
                    total += len;
                    // Reading stops once the declared length has arrived, even if the stream stays
                    // open.
                    if(serverRespLen <= total) {
                        Log.i("UploadTest", "doInBackground: total: " + total);
                        break;
                    }
                }
                long duration = System.currentTimeMillis() - beginTime;

                if (duration > 0) {
                    // After round 1 of 5, 2,000,000 / 10,000,000 * 100 = 20 percent; after round
                    // 5, 100.
                    int progress = (int)(((float)totTransferredLength / (float)chunkSize) * 100.0f);
                    // Example: 2,000,000 bytes in 4,000 ms gives 8000 * 2,000,000 / 4,000 =
                    // 4,000,000 bps.
                    long curRate = 8000 * totTransferredLength / duration; // bps

                    Log.i("UploadTest", "doInBackground: curRate: " + curRate);
                    // Both values go to onProgressUpdate on the UI thread, with the rate narrowed
                    // to int.
                    this.publishProgress(progress, (int) curRate);
                }
            }

            long duration = System.currentTimeMillis() - beginTime;
            // chunkSize equals the total sent after all five rounds; for example, 10,000,000 bytes
            // in 20,000 ms gives 4,000,000 bps.
            bps = 8000L * chunkSize / duration;	//	8000 instead of 1000 because uploaded chunk size is in bytes

            Log.i("UploadTest", "doInBackground: duration: " + duration + " rate: " + bps);
        } catch (Exception e) {
            Log.e("UploadTest", "doInBackground: ", e);
        }
        return bps;
    }
}
