/*
 * Holds a byte buffer with a timestamp in public, mutable fields.
 */
package com.taldalio.media;

import java.nio.ByteBuffer;

public class MediaBuffer {
	public long timeUs;
	public ByteBuffer bb;

	/**
	 * Keeps the caller's buffer reference itself, so later writes to it show here.
	 */
	public MediaBuffer(ByteBuffer bb, long timeUs) {
		this.bb = bb;
		this.timeUs = timeUs;
	}
}
