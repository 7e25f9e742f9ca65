package com.taldalio.media;

import java.nio.charset.StandardCharsets;

/**
 * Authentication data the audio connections send to the gateway's audio ports, built from what
 * the session already holds. Format (plain UTF-8 text, fields joined by ':'; the session id holds
 * no ':'):
 * <ul>
 * <li>auth token: {@code <sessionId>:<email>}. AudioTLSConnection sends it with writeUTF after
 * the one-byte payload type.</li>
 * <li>RTP auth packet (AudioRTPConnection, UDP): an RTP v2 packet whose payload type is the
 * connection's (1 = listen, 2 = send), sequence number 0, timestamp 0, and whose payload is
 * {@code <sessionId>:<email>:<audioToken>}; without an audio token the payload is the auth token
 * alone.</li>
 * </ul>
 */
public final class RTPAuth {

	private RTPAuth() {
	}

	public static String getAuthToken(String sessionId, String email) {
		return sessionId + ":" + email;
	}

	/**
	 * Returns null when the session id or the email is missing, since no packet can authenticate
	 * without them.
	 */
	public static RTPpacket getRTPAuthPacket(int payloadType, String sessionId, String email, String audioToken) {
		if (sessionId == null || email == null) {
			return null;
		}
		String text = getAuthToken(sessionId, email);
		if (audioToken != null && !audioToken.isEmpty()) {
			text = text + ":" + audioToken;
		}
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return new RTPpacket(payloadType, 0, 0, data, data.length);
	}
}
