package com.taldalio.media;

/**
 * An RTP version 2 packet (RFC 3550): the 12-byte fixed header followed by the payload. No
 * padding, no header extension, no CSRC list and no marker bit. Multi-byte fields are big endian.
 */
public class RTPpacket {

	/** Size of the fixed RTP header. */
	private static final int HEADER_SIZE = 12;

	private static final int VERSION = 2;

	/** Synchronization source sent in every packet. */
	private static final int SSRC = 0;

	private int payloadType;
	private int sequenceNumber;
	private int timeStamp;
	private int ssrc;

	private final byte[] header = new byte[HEADER_SIZE];

	public int payload_size;
	private byte[] payload;

	/**
	 * Builds a packet with the given payload type, sequence number and timestamp from the first
	 * dataLength bytes of data.
	 */
	public RTPpacket(int pType, int frameNumber, int time, byte[] data, int dataLength) {
		payloadType = pType;
		sequenceNumber = frameNumber;
		timeStamp = time;
		ssrc = SSRC;

		header[0] = (byte) (VERSION << 6);
		header[1] = (byte) (payloadType & 0x7F);
		header[2] = (byte) (sequenceNumber >> 8);
		header[3] = (byte) sequenceNumber;
		header[4] = (byte) (timeStamp >> 24);
		header[5] = (byte) (timeStamp >> 16);
		header[6] = (byte) (timeStamp >> 8);
		header[7] = (byte) timeStamp;
		header[8] = (byte) (ssrc >> 24);
		header[9] = (byte) (ssrc >> 16);
		header[10] = (byte) (ssrc >> 8);
		header[11] = (byte) ssrc;

		payload_size = dataLength;
		payload = new byte[dataLength];
		System.arraycopy(data, 0, payload, 0, dataLength);
	}

	/**
	 * Parses the first packetSize bytes of packet. A buffer shorter than the header gives an empty
	 * packet with payload type 0.
	 */
	public RTPpacket(byte[] packet, int packetSize) {
		if (packetSize < HEADER_SIZE) {
			payload_size = 0;
			payload = new byte[0];
			return;
		}
		System.arraycopy(packet, 0, header, 0, HEADER_SIZE);
		payload_size = packetSize - HEADER_SIZE;
		payload = new byte[payload_size];
		System.arraycopy(packet, HEADER_SIZE, payload, 0, payload_size);

		payloadType = header[1] & 0x7F;
		sequenceNumber = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		timeStamp = ((header[4] & 0xFF) << 24) | ((header[5] & 0xFF) << 16)
				| ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
		ssrc = ((header[8] & 0xFF) << 24) | ((header[9] & 0xFF) << 16)
				| ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
	}

	/** Whole packet size: header plus payload. */
	public int getlength() {
		return HEADER_SIZE + payload_size;
	}

	/** Copies the whole packet (header then payload) into packet and returns its size. */
	public int getpacket(byte[] packet) {
		System.arraycopy(header, 0, packet, 0, HEADER_SIZE);
		System.arraycopy(payload, 0, packet, HEADER_SIZE, payload_size);
		return getlength();
	}

	public int gettimestamp() {
		return timeStamp;
	}

	public int getpayloadtype() {
		return payloadType;
	}
}
