/*
 * Moves audio in one of two directions, chosen by payloadType. With payload 1, start only stores
 * the AppSrc, and outAudioPacket wraps each frame in an RTP packet and hands it over as a
 * MediaBuffer. Otherwise start launches a thread named after TAG. That thread reads the FIFO in
 * chunks of up to 160 bytes and sends each chunk over the gateway stream until stop clears status
 * or the stream ends. Both paths report their reads and writes to the shared AudioMonitor.
 */
package com.taldalio.media;

import app.client.support.GatewaySocketThread;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioChannelConnection {

	private GatewaySocketThread audioChannel;
	private String TAG;
	/**
	 * The reader loop checks this only between reads, so after stop() the thread still finishes
	 * the read it is blocked in.
	 */
	private boolean status = true;
	private Thread tlsThread = null;
	private AudioMonitor audioMonitor;
	private int payloadType;
	private String mEmail;
	private String mSessionID;
	/**
	 * Incremented before use, so the first frame gets sequence number 1.
	 */
	private int audioOuPacketNum = 0;

	private AppSrc appSrc;

	public AudioChannelConnection(String tag, int payload, GatewaySocketThread val, String sessionID, String email) {
		TAG = tag;
		mSessionID = sessionID;
		mEmail = email;
		payloadType = payload;
		audioChannel = val;
		audioMonitor = AudioMonitor.getInstance();
		audioMonitor.reportEvent(TAG, "new AudioChannelConnection.");
	}

	public void outAudioPacket(byte[] bb) {
		// Frames are dropped until start has been called with payload 1, since only that path sets
		// appSrc.
		if (appSrc == null)
			return;
		try {
			boolean silent = true;
			// Frames of five bytes or fewer skip the loop and are reported as silent.
			for (int i = 5; i < bb.length; i++) {
				if (bb[i] != 0) {
					silent = false;
					break;
				}
			}
			// Wrap the frame in an RTP packet
			audioOuPacketNum++;
			// Sequence and timestamp both come from the counter, and the timestamp advances 960
			// per frame. The third frame, for example, gets sequence 3 and timestamp 2880.
			RTPpacket rtp_packet = new RTPpacket(96, audioOuPacketNum, audioOuPacketNum * 960, bb, bb.length);

			int packet_length = rtp_packet.getlength();

			// Retrieve the bytes in the packet
			byte[] packet_bits = new byte[packet_length];
			rtp_packet.getpacket(packet_bits);

			ByteBuffer data = ByteBuffer.allocateDirect(packet_length);
			data.put(packet_bits, 0, packet_length);

			// Create the MediaBuffer and put data into it
			MediaBuffer jb = new MediaBuffer(data, rtp_packet.gettimestamp() * 1000);

			appSrc.addAppSrcBuffer(jb);

			audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(TAG + ".fifo.write", "Write " + bb.length + " bytes.", silent, false, 150));
		} catch (Exception e) {
			Log.e(TAG, "outAudioPacket error", e);
		}
	}

	public void start(final FileDescriptor tlsFifo, final AppSrc appSrc) {
		audioMonitor.reportEvent(TAG, "Starting ");
		// No reader thread is started for payload 1. Frames arrive through outAudioPacket instead.
		if (payloadType == 1) {
			this.appSrc = appSrc;
			return;
		}
		tlsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(tlsFifo));
					try {
						while (status) {
							// A fresh buffer is allocated on each pass, and the bytes read are
							// then copied into an array of exactly that length before sending.
							byte buffer[] = new byte[160];
							// read returns -1 at end of stream, which ends the loop; only reads
							// that return more than 0 bytes are forwarded.
							int read = in.read(buffer);
							if (read < 0)
								break;

							// A packet is silent when every byte after the first five is zero
							boolean silent = true;
							for (int i = 5; i < read; i++) {
								if (buffer[i] != 0) {
									silent = false;
									break;
								}
							}

							audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(AudioChannelConnection.this.TAG + ".fifo.read",
									"Read " + read + " bytes.", silent, true, 150));
							if (read > 0) {
								byte[] new_message = new byte[read];
								System.arraycopy(buffer, 0, new_message, 0, read);
								// Stream it on TCP socket.
								if (audioChannel != null && audioChannel.streamMgr != null) {
									// Chunks are sent only while the channel and its streamMgr
									// exist. Otherwise a chunk is dropped, although its read event
									// was already reported.
									audioChannel.streamMgr.sendCmd((byte) 38, -1000, new Object[] {new_message});
									audioMonitor.reportEvent(audioMonitor.createStreamReadEvent(AudioChannelConnection.this.TAG + ".tcp.write", "Wrote "
											+ read + " bytes.", silent, false, 150));
								}
							}
						}
					} catch (Exception e) {
						audioMonitor.reportEvent(AudioChannelConnection.this.TAG, "TLS Socket Exception: " + e.getMessage());
						Log.e(AudioChannelConnection.this.TAG, "TLS Socket Exception", e);
					} finally {
						audioMonitor.reportEvent(AudioChannelConnection.this.TAG, "Finishing thread");
						try {
							// Closing the stream in this finally releases the FIFO on both a
							// normal exit and an exception.
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					audioMonitor.reportEvent(AudioChannelConnection.this.TAG, "Exception: " + e.getMessage());
					Log.e(AudioChannelConnection.this.TAG, "tlsThread error", e);
				} finally {
					audioMonitor.reportEvent(AudioChannelConnection.this.TAG, "Closing socket");
				}
			}
		});
		tlsThread.setName(TAG);
		tlsThread.start();
	}

	public void stop() {
		audioMonitor.reportEvent(TAG, "stop()");
		// Only clears the flag. The thread ends once its current read returns, or sooner if the
		// stream ends.
		status = false;
	}
}
