package com.taldalio.util.speedtest;

import android.os.AsyncTask;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Measures download speed: reads the file at args[0] to its end and returns the rate in bytes per
 * second, publishing the percent read and the running rate on the way. Returns null when the
 * download fails.
 */
abstract public class SpeedTestTask extends AsyncTask<String, Integer, Long> {
    public String url;

    @Override
    public final Long doInBackground(String... args) {
        url = args[0];
        Long bytesPerSecond = null;
        Log.i("DownloadTest", "doInBackground: " + url);
        HttpURLConnection connection = null;
        try {
            long beginTime = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Same TLS socket factory as the other management requests, for HTTPS only.
            if (connection instanceof HttpsURLConnection && NuboParams.getInstance().tlsContext != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(NuboParams.getInstance().tlsContext);
            }
            connection.setUseCaches(false);
            int rCode = connection.getResponseCode();
            Log.i("DownloadTest", "doInBackground: responseCode: " + rCode);
            // Without a length the rate is still measured, but no percent can be published.
            long contentLength = connection.getContentLength();
            InputStream is = new BufferedInputStream(connection.getInputStream());
            byte[] buf = new byte[100 * 1024];
            long total = 0;
            int lastProgress = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                total += len;
                long duration = System.currentTimeMillis() - beginTime;
                if (contentLength > 0 && duration > 0) {
                    int progress = (int) (total * 100 / contentLength);
                    // One update per percent step, not one per buffer.
                    if (progress > lastProgress) {
                        lastProgress = progress;
                        long curRate = 1000 * total / duration;
                        this.publishProgress(progress, (int) curRate);
                    }
                }
            }
            is.close();
            long duration = System.currentTimeMillis() - beginTime;
            // A download faster than 1 ms counts as taking 1 ms.
            bytesPerSecond = 1000L * total / Math.max(duration, 1);
            Log.i("DownloadTest", "doInBackground: bytes: " + total + " duration: " + duration + " rate: " + bytesPerSecond);
        } catch (Exception e) {
            Log.e("DownloadTest", "doInBackground: ", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bytesPerSecond;
    }
}
