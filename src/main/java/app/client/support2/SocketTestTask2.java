/*
 * Measures round-trip latency to the gateway over a plain or TLS socket, on a daemon thread that
 * the constructor starts. The run loop reads framed replies through a DrawCommandReader while a
 * Timer fires a probe task every two seconds. Replies of type 84 go to handleResponse, which adds
 * up RTTs and posts progress to the UI thread. The fields finished, timer and probeTask are shared
 * by the reader thread, handleResponse and close. However the loop ends, close releases the
 * resources and onTestFinished receives the average RTT.
 */
package app.client.support2;

import android.text.TextUtils;

import com.taldalio.api.ConfigResolver;
import com.taldalio.api.NuboParams;
import com.taldalio.login.NetworkTest;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import app.flow.ProgressUpdateTask;
import app.flow.SocketTestCallback;
import app.render.DrawCommandReader;
import app.render.OutputStreamManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class SocketTestTask2 implements Runnable{

    public int counter;
    public int playerCmdIndex;
    public int port;
    public int successCount;
    /**
     * Set by handleResponse or close to stop the reader loop; it is checked again after each
     * header, so a reply that arrives late is dropped.
     */
    public boolean finished;

    public final String host;
    public final NetworkTest networkTest;
    public Thread thread;

    public Socket socket;
    public SocketTestTask probeTask;
    public Timer timer;
    public DrawCommandReader dcReader;
    public OutputStreamManager manager;
    public boolean useSsl;
    /**
     * Sum of accepted RTTs in milliseconds, divided by successCount when the test ends.
     */
    public long totalRtt;

    /**
     * The thread is started at the end of this constructor, so run can begin before a subclass
     * constructor has finished.
     */
    public SocketTestTask2(NetworkTest networkTest, String host) {
        this.finished = false;
        this.socket = null;
        this.dcReader = null;
        this.counter = 0;
        this.playerCmdIndex = 0;
        this.successCount = 0;
        this.manager = null;
        this.port = 7890;
        this.totalRtt = 0;
        this.useSsl = false;
        this.networkTest = networkTest;
        this.host = host;
        final NuboParams nuboParams = NuboParams.getInstance();
        if(nuboParams.prefs!=null){
            // A stored encrypted port replaces gatewayPort in the shared NuboParams; a decrypted
            // value that isn't numeric makes Integer.valueOf throw NumberFormatException out of
            // the constructor.
            String portS = nuboParams.prefs.getString("PREF_GW_PORT", "");
            if (!TextUtils.isEmpty(portS)) {
                String portDecrypt = ConfigResolver.getInstance().decryptWithIv(portS);
                if (!TextUtils.isEmpty(portDecrypt)) {
                    nuboParams.gatewayPort = Integer.valueOf(portDecrypt);
                }
            }
        }

        // The 7890 default is overwritten here with gatewayPort whether or not a preference was
        // found.
        this.port = nuboParams.gatewayPort;
        final NuboParams nuboParams1 = NuboParams.getInstance();
        this.useSsl = nuboParams1.prefs != null ? nuboParams1.prefs.getBoolean("PREF_GW_SSL", false) : false;

        this.manager = OutputStreamManager.createHeadless();

        if (thread != null) {
            finished = true;
            thread.interrupt();
            try {
                thread.join(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public abstract void onTestFinished(String latencyInfo, String host, long avgRtt);

    @Override
    public final void run() {
        try {
            Log.i("SocketTestTask", "SocketTestTask run. mServerlUrl: " + host + " mServerPort: " + port
                    + " mIsSSL: " + useSsl);
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            if (!useSsl) {
                socket = new Socket();
            } else {
                SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = sslFactory.createSocket();
            }
            // Connecting gives up after 5000 ms, but reads then block without limit, so the loop
            // ends only through finished, an interrupt or a read error.
            socket.connect(socketAddress, 5000);
            // infinite timeout
            socket.setSoTimeout(0);
            if (useSsl) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.startHandshake();
                // After the handshake, the certificate must match host under the platform's
                // default hostname verifier, or the IOException ends the test.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                    throw new IOException("gateway host name mismatch");
                }
            }
            // Pinning is checked only for TLS hosts that contain the given domain.
            if(useSsl && host!=null && host.contains("vendor.example")){
                if(!GeneralUtils.isSslPinningValid(socket)){
                    throw new IOException("failed gateway ssl pinning");
                }
            }
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            dcReader = new DrawCommandReader(bis, networkTest);

            if(manager == null){
                manager = OutputStreamManager.createHeadless();
            }

            manager.open(socket.getOutputStream());
            timer = new Timer();
            probeTask = new SocketTestTask(this);
            // The probe task fires at once and then every 2000 ms until handleResponse or close
            // cancels the timer.
            timer.schedule(probeTask, 0, 2000);

            //reader thread
            while (!finished && thread!=null && !thread.isInterrupted()) {
                try {
                    // Each reply starts with two ints, a command byte and a process id; only the
                    // command byte is used here.
                    int numOfIntes = dcReader.readInt();
                    int length = dcReader.readInt();
                    byte commandType = dcReader.readByte();
                    int processID = dcReader.readInt();

                    if(finished) break;
                    switch (commandType) {
                        // test connection response
                        case 84:
                            handleResponse(dcReader);
                            break;
                        default:
                            Log.d("SocketTestTask", "Invalid command, test failed");
                    }
                } catch (SocketTimeoutException e) {
                    Log.e("nubo.Debugger", "socket timeout. error: ", e);
                    break;
                } catch (SocketException e) {
                    Log.e("nubo.Debugger", "socket closed. error: ", e);
                    break;
                } catch (IOException e) {
                    Log.e("nubo.Debugger", "IOException. error: ", e);
                    break;
                } catch (NullPointerException e) {
                    Log.e("nubo.Debugger", "NullPointerException error: ", e);
                    break;
                }
            }
            Log.e("nubo.Debugger", "Stopping connection");
        } catch (UnknownHostException e) {
            Log.e("nubo.Debugger", "UnknownHostException. error: ", e);
        } catch (IOException e) {
            Log.e("nubo.Debugger", "IOException(2). error: ", e);
        } finally {
            close();
            // For example, totalRtt 360 with successCount 3 gives 120 ms; with no accepted replies
            // the result is 0 instead of a division by zero.
            long avgRtt = this.successCount > 0 ? totalRtt / successCount : 0;
            String latencyInfo = networkTest.getString(R.string.network_test_avg_latency, (int) avgRtt);
            onTestFinished(latencyInfo, host, avgRtt);
        }
    }

    /**
     * Cancels the timer and probe under the same lock that handleResponse uses, then closes the
     * output manager, socket and reader, and sets finished so the loop stops.
     */
    public final void close() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (probeTask != null) {
                probeTask.cancel();
                timer = null;
            }
        }
        if (manager != null) {
            manager.close();
            manager = null;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finished = true;
        if (dcReader != null) {
            try {
                dcReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dcReader = null;
        }
    }

    /**
     * RTT is this device's current time minus the echoed timestamp, so it only means something if
     * that timestamp came from this clock.
     */
    public final void handleResponse(DrawCommandReader dcReader) throws IOException {
        int offset = dcReader.readInt();
        long timeMs = System.currentTimeMillis();
        long ts = dcReader.readLong();
        long rtt = timeMs - ts;
        // A negative offset is neither counted nor reported.
        if (offset < 0)
            return;
        successCount++;
        totalRtt += rtt;
        int counterMax = 5;
        // At offset 5 or more the test is complete: the reader is closed, the timer is cancelled,
        // and the loop exits at its next check of finished.
        if (offset >= counterMax) {
            finished = true;
            try {
                dcReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (probeTask != null) {
                    probeTask.cancel();
                    timer = null;
                }
            }
        }
        // For example, offset 3 gives 60 and offset 5 gives 100.
        int progress = offset * 100 / counterMax;
        // The cast requires the concrete subclass to be a SocketTestCallback; progress runs on the
        // UI thread of its owner's activity.
        SocketTestCallback callback = (SocketTestCallback) this;
        Log.i("nubo.NetworkTest", "ControlerThread: socket test progress: " + progress + " rtt: " + rtt);
        callback.owner.test.runOnUiThread(new ProgressUpdateTask(callback, progress));

    }
}
