/*
 * Runs a background thread that streams audio as RTP over UDP, after authenticating to a fixed
 * remote port. While status stays true, the worker opens a fresh socket, sends an auth packet and
 * waits up to five seconds for a reply. A timeout or an empty reply closes that socket, and the
 * loop tries again. After a reply, the worker does one of three things: it hands the socket's
 * local port to a registered RTPConnectedEvent and exits; it receives packets into the fifo or an
 * AppSrc when payloadType is 1; or it reads fifo frames and sends them as RTP packets. stop()
 * clears status and closes the send loop's fifo stream, so every loop ends on its next check.
 */
package com.taldalio.media;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class AudioRTPConnection
{
    /**
     * Callback for a caller that wants only the authentication step: the worker closes its socket,
     * then reports the port that socket had been bound to.
     */
    public interface RTPConnectedEvent
    {
        void onConnected(int localPort);
    }

    /**
     * Serves as the log and event tag and as the worker thread's name; suffixes such as
     * ".rtp.read" are added to it for stream events.
     */
    private String TAG;
    private AudioMonitor audioMonitor;
    private InetAddress inetAddress;
    private String mSessionID;
    private String mEmail;
    /**
     * Goes into the auth packet. The value 1 selects the receive loop; any other value selects the
     * send loop, once a reply arrives and no connectedEvent is set.
     */
    private int payloadType;
    /**
     * Its recordStarted flag is read on every pass of the send loop, so changing it switches
     * between sending audio and sending keep-alives without reconnecting.
     */
    private AudioManager.AudioParams audioParams;
    private String audioToken;
    DatagramSocket socket = null;

    public AudioRTPConnection(String tag, int payloadType, InetAddress address, String sessionId, String email, AudioManager.AudioParams audioParams, String audioToken)
    {
        TAG = tag;
        inetAddress = address;
        mSessionID = sessionId;
        mEmail = email;
        this.payloadType = payloadType;
        // The monitor is fetched once here and receives every event this connection reports.
        audioMonitor = AudioMonitor.getInstance();
        this.audioParams = audioParams;
        this.audioToken = audioToken;
    }

    /**
     * Must be called before the auth reply arrives to take effect, since the worker reads the
     * field only at that point.
     */
    public void setRTPConnectedEvent(RTPConnectedEvent connectedEvent)
    {
        this.connectedEvent = connectedEvent;
    }

    /**
     * Starts true and is cleared by stop() or by end of stream on the fifo. It is never set back
     * to true, so calling start() after that begins a thread whose loop does not run.
     */
    private boolean status = true;
    /**
     * Auth, audio and keep-alive datagrams are all sent to this port on inetAddress.
     */
    private static final int remotePort = 50005;
    private Thread rtpThread = null;
    private RTPConnectedEvent connectedEvent = null;

    /**
     * Each call starts a new worker and overwrites rtpThread. In receive mode netFifo is written
     * to, unless appSrc is given; in send mode netFifo is read from and appSrc is not used.
     */
    public void start(FileDescriptor netFifo, AppSrc appSrc)
    {
        audioMonitor.reportEvent(TAG, "Starting");
        rtpThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (status)
                    {
                        DatagramSocket socket = null;
                        try
                        {
                            // The no-argument constructor binds an ephemeral local port, which is
                            // the port later passed to connectedEvent.
                            socket = new DatagramSocket();
                            audioMonitor.reportEvent(TAG, "Socket Created: " + socket.getLocalPort());
                            socket.setReuseAddress(true);
                            // This five-second limit applies to every receive on this socket: the
                            // auth reply, incoming audio and keep-alive replies.
                            socket.setSoTimeout(5000);

                            RTPpacket authPacket = RTPAuth.getRTPAuthPacket(payloadType, mSessionID, mEmail, audioToken);
                            if(authPacket == null)
                            {
                                Log.e(TAG, "Unable to generate auth packet");
                                // Returning here ends the thread for good, not only this attempt.
                                // The finally below still closes the socket.
                                return;
                            }
                            byte[] authData = new byte[authPacket.getlength()];
                            // getpacket's return value, not the array size, sets how many bytes
                            // the datagram carries.
                            int authLen = authPacket.getpacket(authData);
                            DatagramPacket authDatagramPacket = new DatagramPacket(authData, authLen, inetAddress, remotePort);
                            socket.send(authDatagramPacket);

                            // Wait for the response to the auth packet.
                            byte[] receiveBuffer = new byte[10000];
                            // The 10000-byte buffer is reused for every receive in this attempt. A
                            // datagram longer than that is truncated to fit.
                            DatagramPacket receiveDatagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                            audioMonitor.reportEvent(TAG, "Waiting for initialization response");
                            socket.receive(receiveDatagramPacket);
                            // Checked right after the blocking wait, so a stop() during the wait
                            // ends the thread without acting on the reply.
                            if(status == false)
                            {
                                return;
                            }

                            int length = receiveDatagramPacket.getLength();
                            // The reply is decoded only to appear in the log message below.
                            String authResponseString = new String(receiveDatagramPacket.getData(), 0, length, "UTF8");

                            // An empty response ends this connection attempt.
                            if (length > 0)
                            {
                                audioMonitor.reportEvent(TAG, "Authenticated. response: " + authResponseString + ", starting RTP loop");

                                // Read before close(), because a closed DatagramSocket reports -1
                                // as its local port.
                                int localPort = socket.getLocalPort();
                                if(connectedEvent != null)
                                {
                                    audioMonitor.reportEvent(TAG, "Sending port to Audio Manager and close socket");
                                    socket.close();
                                    // Nulling the local makes the finally below skip a second
                                    // close. The return then ends the thread with no retry.
                                    socket = null;
                                    connectedEvent.onConnected(localPort);
                                    return;
                                }
                                else if (payloadType == 1)
                                {
                                    // Output stream writes the received audio to the fifo.

                                    FileOutputStream outputStream = null;
                                    // The fifo is written only when no AppSrc is given. With
                                    // neither set, packets are read and reported but forwarded
                                    // nowhere.
                                    if (appSrc == null && netFifo != null)
                                    {
                                        outputStream = new FileOutputStream(netFifo);
                                    }

                                    try
                                    {
                                        // Counts consecutive five-second timeouts. Any packet that
                                        // is received resets it to zero.
                                        int timeout = 0;
                                        // We have an authenticated socket.
                                        while (status)
                                        {
                                            try
                                            {
                                                receiveDatagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                                                try
                                                {
                                                    socket.receive(receiveDatagramPacket);
                                                }
                                                catch (SocketTimeoutException e)
                                                {
                                                    timeout++;
                                                    // Timeouts 1 through 9 each send a keep-alive. The
                                                    // 10th, or any timeout after stop(), is rethrown to
                                                    // the catch below, which ends this loop. That means
                                                    // about 50 s of silence triggers a reconnect.
                                                    if(status && timeout < 10)
                                                    {
                                                        audioMonitor.reportEvent(TAG, "Sending keep alive ");
                                                        byte[] data = new byte[160];
                                                        for(int i = 0; i < data.length; i++)
                                                        {
                                                            data[i] = 0;
                                                        }

                                                        // Built from the fixed values 3, 1 and 480, so every
                                                        // keep-alive from this loop is identical. A received
                                                        // payload type of 3 is treated below as a keep-alive
                                                        // reply.
                                                        RTPpacket rtpPacket = new RTPpacket(3, 1, 480, data, data.length);
                                                        byte[] packetData = new byte[rtpPacket.getlength()];
                                                        int packetLength = rtpPacket.getpacket(packetData);

                                                        DatagramPacket datagramPacket = new DatagramPacket(packetData, packetLength, inetAddress, remotePort);
                                                        socket.send(datagramPacket);
                                                        continue;
                                                    }
                                                    else
                                                    {
                                                        throw e;
                                                    }
                                                }
                                                timeout = 0;

                                                int payloadLegnth = receiveDatagramPacket.getLength();

                                                // Check whether everything from offset 20 on is zero
                                                int dataStart;
                                                // Bytes 0 to 19 are skipped, so a packet of 20 bytes
                                                // or fewer counts as empty. The result only labels
                                                // the monitor events.
                                                for (dataStart = 20; dataStart < payloadLegnth; dataStart++)
                                                {
                                                    if (receiveBuffer[dataStart] != 0)
                                                    {
                                                        break;
                                                    }
                                                }

                                                boolean empty = dataStart >= payloadLegnth;

                                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".rtp.read", "Read " + payloadLegnth + " bytes.", empty, true, 150));

                                                // The payload is taken from offset 12 onward, so a
                                                // shorter packet is logged and dropped. It has still
                                                // been reported as read above.
                                                if (receiveDatagramPacket.getLength() < 12)
                                                {
                                                    Log.e(TAG, "Invalid packet length: " + receiveDatagramPacket.getLength());
                                                    continue;
                                                }

                                                // Parse the packet and pass the audio on.
                                                RTPpacket rtpPacket = new RTPpacket(receiveBuffer, receiveDatagramPacket.getLength());

                                                if(rtpPacket.getpayloadtype() == 3)
                                                {
                                                    audioMonitor.reportEvent(TAG, "Received keep alive response");
                                                    continue;
                                                }

                                                if(outputStream != null)
                                                {
                                                    // Only the payload after the 12-byte header goes to
                                                    // the fifo.
                                                    outputStream.write(receiveBuffer, 12, rtpPacket.payload_size);
                                                }
                                                else if(appSrc != null)
                                                {
                                                    // Copy the whole received packet
                                                    ByteBuffer buffer = ByteBuffer.allocateDirect(payloadLegnth);
                                                    buffer.put(receiveBuffer, 0, payloadLegnth);
                                                    // Unlike the fifo path, the AppSrc gets the header
                                                    // as well. Its time value is the RTP timestamp
                                                    // multiplied by 1000.
                                                    MediaBuffer mediaBuffer = new MediaBuffer(buffer, rtpPacket.gettimestamp() * 1000);
                                                    appSrc.addAppSrcBuffer(mediaBuffer);
                                                }

                                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.write", "Wrote " + rtpPacket.payload_size + " bytes.", empty, false, 150));
                                            }
                                            catch (Exception e)
                                            {
                                                audioMonitor.reportEvent(TAG, "RTP Socket Exception: " + e.getMessage());
                                                Log.e(TAG, "RTP Socket Exception", e);
                                                // Any failure here, including the rethrown timeout,
                                                // leaves the receive loop. The outer finally then
                                                // closes the socket, and the outer loop
                                                // reauthenticates if status is still true.
                                                break;
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        if(outputStream != null)
                                        {
                                            try
                                            {
                                                // The stream is only flushed, not closed. Closing a
                                                // FileOutputStream closes its descriptor, and
                                                // netFifo is reused by the next attempt.
                                                outputStream.flush();
                                            }
                                            catch (IOException e)
                                            {
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Input stream reads the captured audio from the fifo and sends it over the socket.

                                    InputStream inputStream;
                                    // Each read takes at most 160 bytes, and each read becomes one
                                    // packet.
                                    byte[] audioFrame = new byte[160];
                                    // Stored in the field so that stop() can close it from another
                                    // thread.
                                    fifoStreamIn = new FileInputStream(netFifo);
                                    inputStream = new BufferedInputStream(fifoStreamIn);

                                    try
                                    {
                                        int index = 0;
                                        while (status)
                                        {
                                            int length1;
                                            try
                                            {
                                                length1 = inputStream.read(audioFrame);
                                            }
                                            catch (InterruptedIOException e)
                                            {
                                                Log.i(TAG, "Fifo closed...");
                                                // The loop condition is checked again, so after
                                                // stop() the loop exits instead of reading again.
                                                continue;
                                            }
                                            if (length1 < 0)
                                            {
                                                // End of stream: the fifo writer has closed.
                                                status = false;
                                                break;
                                            }

                                            boolean empty = true;
                                            // Bytes before offset 5 are ignored by the emptiness
                                            // check. When read returns 0, the loop does not
                                            // run, the frame counts as empty and nothing is sent.
                                            for (int i = 5; i < length1; i++)
                                            {
                                                if (audioFrame[i] != 0)
                                                {
                                                    empty = false;
                                                    break;
                                                }
                                            }

                                            // Read events are reported only while recording.
                                            // Keep-alive frames are not reported as reads.
                                            if(audioParams.recordStarted)
                                            {
                                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.read", "Read " + length1 + " bytes.", empty, true, 150));
                                            }

                                            if(length1 > 0 && audioParams.recordStarted)
                                            {
                                                // We have record audio to send.

                                                RTPpacket rtpPacket = new RTPpacket(96, ++index, index * 480, audioFrame, length1);
                                                // Because ++index runs before index * 480, the first
                                                // frame is sent as 1 and 480 and the second as 2 and
                                                // 960. The keep-alive branch advances the same
                                                // counter.
                                                byte[] packetData = new byte[rtpPacket.getlength()];
                                                int packetLength = rtpPacket.getpacket(packetData);

                                                DatagramPacket datagramPacket = new DatagramPacket(packetData, packetLength, inetAddress, remotePort);
                                                socket.send(datagramPacket);
                                                audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".rtp.write", "Wrote " + datagramPacket.getLength() + " bytes.", empty, false, 150));
                                            }
                                            else if(length1 > 0 && audioParams.recordStarted == false)
                                            {
                                                // Send a keep alive.

                                                audioMonitor.reportEvent(TAG, "Sending keep alive ");
                                                // The keep-alive carries the frame just read from
                                                // the fifo, with payload type 3 in place of 96.
                                                RTPpacket keepAlivePacket = new RTPpacket(3,  ++index, index * 480, audioFrame, length1);
                                                byte[] keepAliveData = new byte[keepAlivePacket.getlength()];
                                                int keepAliveLength = keepAlivePacket.getpacket(keepAliveData);

                                                DatagramPacket datagramPacket = new DatagramPacket(keepAliveData, keepAliveLength, inetAddress, remotePort);
                                                socket.send(datagramPacket);
                                                datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                                                // Blocks for a reply, so while not recording, fifo
                                                // reads are paced by the replies. A missing reply
                                                // times out after five seconds and ends this loop
                                                // through the catch below.
                                                socket.receive(datagramPacket);
                                                audioMonitor.reportEvent(TAG, "Received keep alive response");
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Catches every failure in the send loop, timeouts
                                        // included, so none of them reaches the outer catches. The
                                        // socket is then closed and the outer loop reconnects
                                        // while status is true.
                                        Log.e(TAG, "RTP Socket Exception", e);
                                        audioMonitor.reportEvent(TAG, "RTP Socket Exception: " + e.getMessage());
                                    }
                                    finally
                                    {
                                        // The shared fifo descriptor stays open for the next connection.
                                        fifoStreamIn = null;
                                    }
                                }
                            }
                        }
                        catch (SocketTimeoutException e)
                        {
                            // Only the auth-reply wait can get here, because both streaming loops
                            // catch their own timeouts. This catch must come before IOException,
                            // its superclass.
                            audioMonitor.reportEvent(TAG, "Timeout initializing udp connection: " + e.getMessage());
                            Log.e(TAG, "Timeout initializing udp connection", e);
                        }
                        catch (IOException e)
                        {
                            audioMonitor.reportEvent(TAG, "Error in RTP socket: " + e.getMessage());
                            Log.e(TAG, "Error in RTP socket", e);
                        }
                        finally
                        {
                            // Also runs on the returns inside the try, where socket is either
                            // still open or already set to null.
                            audioMonitor.reportEvent(TAG, "Finishing RTP");
                            if(socket != null)
                            {
                                try
                                {
                                    socket.close();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                }
                finally
                {
                    if(AudioRTPConnection.this.socket != null)
                    {
                        AudioRTPConnection.this.socket.close();
                    }
                }
            }
        });

        // Naming the thread after TAG makes its log lines and stack traces easy to match to this
        // connection.
        rtpThread.setName(TAG);
        rtpThread.start();
    }

    /**
     * Written by the worker and cleared by both the worker and stop(). It is non-null only while
     * the send loop is running.
     */
    private FileInputStream fifoStreamIn = null;

    public void stop()
    {
        // Every worker loop reads this flag. The receive and auth waits notice the change within
        // one five-second timeout.
        status = false;
        // The worker may clear the field at any time, so it is read once.
        FileInputStream in = fifoStreamIn;
        // With the field cleared, a second stop() finds null and closes nothing.
        fifoStreamIn = null;
        if(in != null)
        {
            try
            {
                // With status already false, the send loop exits when its current read returns or
                // fails.
                in.close();
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "fifoStreamIn.close()", ioe);
            }
        }
    }
}
