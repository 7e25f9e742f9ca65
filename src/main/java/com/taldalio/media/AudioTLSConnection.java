/*
 * Bridges an audio FIFO file descriptor and a remote server over TCP, with optional TLS. start()
 * runs a named worker thread that connects, sends a one-byte payload type and an auth token, and
 * waits for a non-empty reply. It then either pumps FIFO reads to the server as length-prefixed
 * frames or writes length-prefixed frames from the server into the FIFO, depending on payloadType.
 * The status flag and the current socket are shared between that thread and stop(), which clears
 * the flag and closes the socket to end the loops.
 */
package com.taldalio.media;

import com.taldalio.api.NuboParams;
import com.taldalio.api.TlsContextFactory;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

public class AudioTLSConnection {

    /**
     * Replaced on every reconnect and again by the TLS wrapper, so stop() always closes whichever
     * socket is current, which also breaks a blocked socket read.
     */
    Socket socket = null;
    private String TAG;
    /**
     * Loop flag for both the reconnect loop and the data loops; cleared by stop() or when the FIFO
     * reaches end of stream.
     */
    private boolean status = true;
    private Thread tlsThread = null;
    private InetAddress inetAddress;
    private boolean mIsSSL;
    private int port;
    private String mSessionID;
    private String mEmail;
    private int payloadType;
    private AudioMonitor audioMonitor;

    public AudioTLSConnection(String tag, int payloadType, final InetAddress _inetAddress, final boolean isSSL, String sessionId, String email) {
        TAG = tag;
        inetAddress = _inetAddress;
        mIsSSL = isSSL;
        mSessionID = sessionId;
        mEmail = email;
        this.payloadType = payloadType;
        // The port depends only on the mode: 50004 with TLS, 50006 for plain TCP.
        this.port = isSSL? 50004 : 50006;
        audioMonitor = AudioMonitor.getInstance();
        audioMonitor.reportEvent(TAG, "new AudioTLSConnection. port: " + port);
    }

    public void start(final FileDescriptor tlsFifo) {

        audioMonitor.reportEvent(TAG, "Starting ");

        tlsThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Each pass is one connection. It repeats after a data loop ends by a caught
                    // exception or after an empty auth reply. An IOException from connect, the
                    // handshake or the auth exchange reaches the outer catch and ends the thread
                    // instead.
                    while (status) { // main loop...
                        if (socket != null) {
                            try {
                                // The previous connection is closed before a new one is opened.
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        socket = new Socket();
                        InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
                        // Connect timeout of 5000 ms; a failure throws and ends the thread rather
                        // than retrying.
                        socket.connect(socketAddress, 5000);
                        socket.setTcpNoDelay(true);

                        if (mIsSSL) {
                            TlsContextFactory tlsFactory = NuboParams.getInstance().tlsContext;
                            // The TLS socket is layered over the already connected one and
                            // replaces the field, so the streams and later close() calls go
                            // through TLS.
                            socket = tlsFactory.createSocket(socket, inetAddress.getHostName(), port, true);
                            // Wrapping a socket does not check the peer name by itself, so the
                            // default HTTPS verifier is run on the session; a mismatch throws and
                            // ends the thread.
                            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(inetAddress.getHostName(), ((SSLSocket) socket).getSession())) {
                                throw new IOException("audio hostname verification failed");
                            }
                        }

                        audioMonitor.reportEvent(TAG, "Connected... local port: " + socket.getLocalPort());

                        DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                        // write(int) sends only the low 8 bits, so the payload type goes out as a
                        // single byte.
                        dos.write(payloadType);

                        // writeUTF sends a 2-byte length followed by modified UTF-8; the flush
                        // makes sure the type and token reach the server before the blocking read
                        // below.
                        dos.writeUTF(RTPAuth.getAuthToken(mSessionID, mEmail));
                        dos.flush();

                        // Blocks until the server answers. An empty reply skips to the next pass
                        // and so reconnects.
                        String str = dis.readUTF();

                        if (str != null && str.length() > 0) {
                            audioMonitor.reportEvent(TAG, "Authenticated. str: " + str);
                        } else {
                            continue;
                        }

                        // payloadType 1 selects receiving; any other value sends.
                        if (payloadType != 1) { // Sending (from FIFO to server)
                            // A new stream is wrapped around the same descriptor on each
                            // connection and is never closed, so the descriptor stays usable for
                            // reconnects.
                            BufferedInputStream in = new BufferedInputStream(new FileInputStream(tlsFifo));
                            try {
                                while (status) {
                                    // Each read of up to 160 bytes becomes exactly one frame.
                                    byte buf[] = new byte[160];
                                    int len = in.read(buf);
                                    if (len < 0) {
                                        // End of stream: the FIFO writer has closed.
                                        status = false;
                                        break;
                                    }
                                    boolean allZeros = true;
                                    // The silence check skips the first 5 bytes. For example, a
                                    // 160-byte read with bytes 5 to 159 all zero is reported as
                                    // all zeros, and a read of 5 bytes or fewer always is.
                                    for (int i = 5; i < len; ++i) {
                                        if (buf[i] != 0x00) {
                                            allZeros = false;
                                            break;
                                        }
                                    }
                                    audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.read",
                                            "Read " + len + " bytes.",
                                            allZeros, true, 150));
                                    if (len > 0) {
                                        // Frame format: a 4-byte big-endian length, then the
                                        // payload. Zero-length reads produce no frame.
                                        dos.writeInt(len);
                                        dos.write(buf, 0, len);
                                        dos.flush();
                                        audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".tcp.write",
                                                "Wrote " + len + " bytes.",
                                                allZeros, false, 150));
                                    }
                                }
                            } catch (Exception e) {
                                audioMonitor.reportEvent(TAG, "TLS Socket Exception: " + e.getMessage());
                                Log.e(TAG, "TLS Socket Exception", e);
                            } finally {
                                // The shared fifo descriptor stays open for the next connection.
                                audioMonitor.reportEvent(TAG, "Finishing thread");
                            }

                        } else {  // Listening. (from server to FIFO)
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tlsFifo));
                            try {
                                // A 4 s read timeout makes readInt throw when the server goes
                                // quiet; the catch below ends this loop and the outer loop
                                // reconnects.
                                socket.setSoTimeout(4000);
                                // The buffer is reused across frames, and frames larger than 4096
                                // bytes are copied through it in chunks.
                                byte buf[] = new byte[4096];
                                while (status) {
                                    int len = dis.readInt();
                                    if (len < 0) {
                                        throw new IOException("Invalid frame length: " + len);
                                    }
                                    boolean allZeros = true;
                                    int offset = 0;
                                    while (offset < len) {
                                        // Example: a 10000-byte frame is read as chunks of 4096,
                                        // 4096 and 1808.
                                        int count = Math.min(buf.length, len - offset);
                                        dis.readFully(buf, 0, count);
                                        if (allZeros) {
                                            // The scan uses frame positions, so only bytes from
                                            // frame offset 5 on are checked: the first chunk
                                            // starts at index 5, later chunks at 0. Once a
                                            // non-zero byte is found, later chunks are not
                                            // scanned.
                                            for (int i = Math.max(5 - offset, 0); i < count; ++i) {
                                                if (buf[i] != 0x00) {
                                                    allZeros = false;
                                                    break;
                                                }
                                            }
                                        }
                                        out.write(buf, 0, count);
                                        offset += count;
                                    }
                                    audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".tcp.read",
                                            "Read " + len + " bytes.",
                                            allZeros, true, 150));
                                    if (len > 0) {
                                        // One flush per frame, after all of its chunks are
                                        // written; zero-length frames are only logged.
                                        out.flush();
                                        audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.write",
                                                "Write " + len + " bytes.",
                                                allZeros, false, 150));
                                    } else {
                                        Log.d(TAG, "TLS Socket. len <= 0...");
                                    }
                                }
                                audioMonitor.reportEvent(TAG, "status == false...");
                            } catch (Exception e) {
                                audioMonitor.reportEvent(TAG, "TLS Socket Exception: " + e.getMessage());
                                Log.e(TAG, "TLS Socket Exception", e);
                            } finally {
                                audioMonitor.reportEvent(TAG, "Finishing thread");
                                try {
                                    // Pending bytes are flushed, but the stream is not closed, so
                                    // the FIFO descriptor stays open for the next connection.
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    audioMonitor.reportEvent(TAG, "TLS Socket Exception: " + e.getMessage());
                    Log.e(TAG, "tlsThread error", e);
                } catch (IOException e) {
                    audioMonitor.reportEvent(TAG, "TLS Socket Exception: " + e.getMessage());
                    Log.e(TAG, "tlsThread error", e);
                } finally {
                    // Runs on every exit of the worker thread, normal or by exception.
                    audioMonitor.reportEvent(TAG, "Closing socket");
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        tlsThread.setName(TAG);
        tlsThread.start();
    }

    public void stop() {
        audioMonitor.reportEvent(TAG, "stop()");
        // The loops see the cleared flag at their next check. Closing the socket breaks a pending
        // socket read, but a send loop blocked in a FIFO read only notices after that read
        // returns.
        status = false;
        if (socket != null) {
            try {
                socket.close();;
            } catch (IOException e) {
            }
        }

    }
}
