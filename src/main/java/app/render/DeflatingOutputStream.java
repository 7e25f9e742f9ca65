/*
 * Output filter that groups bytes into frames of one flag byte, a 4-byte big-endian length and a
 * payload, the layout InflatingInputStream reads back. While passThrough is set, bytes go straight
 * to the wrapped stream without framing. Otherwise they collect in a 64000-byte buffer, and
 * flushBlock sends them as one frame. The frame is deflated only when compressing is on, the block
 * is larger than compressThreshold and the result passes the ratio test. Each construction resets
 * the static thresholds that all instances share, so set them after building the stream.
 */
package app.render;

import com.taldalio.api.ClientApp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public final class DeflatingOutputStream extends FilterOutputStream {
    public int pendingLength;
    public Deflater deflater;
    public boolean passThrough;
    /**
     * Header for data written as its own frame, outside inputBuffer.
     */
    public final byte[] header;
    public final byte[] inputBuffer;
    public final byte[] deflatedBuffer;
    public final byte[] frameBuffer;
    public boolean compressing;
    /**
     * Blocks of this many bytes or fewer are sent raw; the default MAX_VALUE turns compression
     * off.
     */
    public static int compressThreshold = Integer.MAX_VALUE;
    /**
     * Largest deflated size, as a percentage of the raw size, that is still sent deflated.
     */
    public static int ratioThreshold;

    public DeflatingOutputStream(OutputStream stream) {
        super(stream);
        pendingLength = 0;
        deflater = null;
        passThrough = true;
        header = new byte[5];
        compressing = false;
        inputBuffer = new byte[64000];
        // 64 bytes larger than inputBuffer, slack for deflate output that grows past its input;
        // frameBuffer is that size plus the 5-byte header.
        deflatedBuffer = new byte[64064];
        frameBuffer = new byte[64069];
        deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setStrategy(Deflater.DEFAULT_STRATEGY);
        compressThreshold = Integer.MAX_VALUE;
        ratioThreshold = 0;
        compressing = false;
    }

    // Writes the pending bytes as one frame, deflated when that is worth it.
    public final void flushBlock() throws IOException {
        if (pendingLength > 0) {
            int deflatedLen = 0;
            boolean isDeflated = false;

            // finish() closes each frame as a complete deflate stream, and the reset after writing
            // makes frames independent, so the reader can inflate each one alone.
            if (compressing && pendingLength > compressThreshold) {
                long start = System.nanoTime();
                deflater.setInput(inputBuffer, 0, pendingLength);
                deflater.finish();
                deflatedLen = deflater.deflate(deflatedBuffer);
                long end = System.nanoTime();
                isDeflated = true;
            }

            int useLength;
            boolean useDeflated;

            // Keeps the deflated form only when deflatedLen*100/pendingLength is at most
            // ratioThreshold: 64000 bytes deflating to 16000 gives 25, so a threshold of 30 sends
            // 16000 deflated bytes and 20 sends the raw 64000.
            if (isDeflated && (deflatedLen * 100 / pendingLength > ratioThreshold)) {
                useLength = pendingLength;
                useDeflated = false;
            } else {
                useLength = isDeflated ? deflatedLen : pendingLength;
                useDeflated = isDeflated;
            }

            // Flag 1 marks a deflated payload; the length is the payload size as sent, not the
            // inflated size.
            frameBuffer[0] = (byte) ((useDeflated ? 1 : 0) & 0xff);
            frameBuffer[1] = (byte) ((useLength >> 24) & 0xff);
            frameBuffer[2] = (byte) ((useLength >> 16) & 0xff);
            frameBuffer[3] = (byte) ((useLength >> 8) & 0xff);
            frameBuffer[4] = (byte) (useLength & 0xff);

            int totalLength;
            if (useDeflated) {
                System.arraycopy(deflatedBuffer, 0, frameBuffer, 5, deflatedLen);
                totalLength = 5 + deflatedLen;
            } else {
                System.arraycopy(inputBuffer, 0, frameBuffer, 5, pendingLength);
                totalLength = 5 + pendingLength;
            }

            out.write(frameBuffer, 0, totalLength);
            pendingLength = 0;
            deflater.reset();
        }
    }

    /**
     * Pending bytes exist only in buffered mode, so only then is a final frame written.
     */
    public void close() throws IOException {
        if (!passThrough) {
            flushBlock();
        }
        out.close();
    }

    public void flush() throws IOException {
        if (!passThrough) {
            flushBlock();
        }
        out.flush();
    }

    public void write(int b) throws IOException {
        if (passThrough) {
            out.write(b);
        } else {
            // A full buffer is framed at once, so inputBuffer never overflows.
            inputBuffer[pendingLength] = (byte) b;
            pendingLength += 1;
            if (pendingLength == inputBuffer.length) {
                flushBlock();
            }
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        if (passThrough) {
            out.write(data, offset, length);
        } else {
            if (ClientApp.getCachedRevision() < 90) {
                try {
                    // With a cached revision below 90, data is split across as many full blocks as
                    // needed; the >= also flushes when the data exactly fills the buffer, and any
                    // failure surfaces as a bare IOException.
                    while (pendingLength + length >= inputBuffer.length) {
                        int space = inputBuffer.length - pendingLength;
                        System.arraycopy(data, offset, inputBuffer, pendingLength, space);
                        pendingLength += space;
                        flushBlock();
                        offset += space;
                        length -= space;
                    }

                    System.arraycopy(data, offset, inputBuffer, pendingLength, length);
                    pendingLength += length;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException();
                }
            } else {
                // Data larger than the buffer, or too large for the space left, first flushes what
                // is pending so frames stay in write order: 60000 pending plus 5000 new sends a
                // 60000-byte frame, then a raw 5000-byte frame.
                if (length > inputBuffer.length) {
                    if (pendingLength > 0) {
                        flushBlock();
                    }
                } else if (pendingLength + length <= inputBuffer.length) {
                    System.arraycopy(data, offset, inputBuffer, pendingLength, length);
                    pendingLength += length;
                    if (pendingLength == inputBuffer.length) {
                        flushBlock();
                    }
                    return;
                } else {
                    flushBlock();
                }

                // Data that does not fit the buffer goes out as its own uncompressed frame.
                header[0] = 0;
                header[1] = (byte) ((length >> 24) & 0xff);
                header[2] = (byte) ((length >> 16) & 0xff);
                header[3] = (byte) ((length >> 8) & 0xff);
                header[4] = (byte) (length & 0xff);

                out.write(header, 0, 5);
                out.write(data, offset, length);
            }
        }
    }
}
