/*
 * Reads the framed stream that DeflatingOutputStream writes. readBlock decodes one frame into
 * outputBuffer, and the read methods serve its bytes from readPos up to outputLength before
 * pulling the next frame. Deflated frames go through one Inflater that is reset after every frame,
 * and raw frames are copied unchanged. End of input while reading any part of a frame reads as end
 * of stream.
 */
package app.render;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflatingInputStream extends FilterInputStream {
    /**
     * Holds deflated payloads and is reused across frames; it grows only when a larger payload
     * arrives.
     */
    public byte[] compressedBuffer;
    public int blockLength;
    public byte[] outputBuffer;
    public int readPos;
    public int outputLength;
    public Inflater inflater;

    public InflatingInputStream(InputStream in) {
        super(in);
        compressedBuffer = null;
        blockLength = 0;
        outputBuffer = new byte[64000];
        readPos = 0;
        outputLength = 0;
        inflater = null;
        inflater = new Inflater();
    }

    // A block is one flag byte (1 = deflated), a 4-byte big-endian length, then the payload.
    public final void readBlock() throws IOException {
        int flag = this.in.read();
        // Any flag other than 1 means the payload is stored raw.
        boolean compressed = (flag == 1);
        int b1 = this.in.read();
        int b2 = this.in.read();
        int b3 = this.in.read();
        int b4 = this.in.read();

        // A -1 from any header byte makes the OR negative.
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        } else {
            // Bytes 00 00 FA 00 give 64000; a first byte of 0x80 or more gives a negative length,
            // which is rejected below.
            blockLength = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;

            if (blockLength < 0) {
                throw new IOException("Invalid block length: " + blockLength);
            }

            if (compressed) {
                compressedBuffer = readPayload(compressedBuffer, blockLength);

                // Makes the output at least as large as the compressed input; the loop below
                // doubles it whenever inflation fills it.
                if (blockLength > outputBuffer.length) {
                    outputBuffer = new byte[blockLength + 1];
                }

                long before = System.nanoTime();
                inflater.setInput(compressedBuffer, 0, blockLength);

                try {
                    outputLength = 0;
                    while (!inflater.finished()) {
                        if (outputLength == outputBuffer.length) {
                            outputBuffer = Arrays.copyOf(outputBuffer, outputBuffer.length * 2);
                        }
                        int n = inflater.inflate(outputBuffer, outputLength, outputBuffer.length - outputLength);
                        // No output while the inflater wants more input or a dictionary means the
                        // frame has no more to give, so the loop stops with what it has.
                        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                            break;
                        }
                        outputLength += n;
                    }
                } catch (DataFormatException e) {
                    throw new IOException("Data format exception - " + e.getMessage());
                }

                // Starts the next frame on a fresh stream, matching the writer, which resets its
                // Deflater after each frame.
                inflater.reset();
                long after = System.nanoTime();
            } else {
                outputBuffer = readPayload(outputBuffer, blockLength);
                outputLength = blockLength;
            }

            int ratio = outputLength > 0 ? blockLength * 100 / outputLength : 0;
            readPos = 0;
        }
    }

    // Reads length bytes into buffer, growing it only as the data arrives.
    private byte[] readPayload(byte[] buffer, int length) throws IOException {
        if (buffer == null) {
            buffer = new byte[Math.min(length, 64000)];
        }
        int bytesRead = 0;
        while (bytesRead < length) {
            if (bytesRead == buffer.length) {
                // A 200000-byte payload starts at 64000 bytes and grows to 128000, then 200000; a
                // null buffer with length 0 yields an empty array.
                long grown = Math.min((long) length, Math.max(64000L, (long) buffer.length * 2));
                buffer = Arrays.copyOf(buffer, (int) grown);
            }
            // Reads stop at length even when a reused buffer is longer, so no bytes of the next
            // frame are taken.
            int limit = Math.min(buffer.length, length);
            int r = this.in.read(buffer, bytesRead, limit - bytesRead);
            if (r == -1) {
                throw new EOFException();
            }

            bytesRead += r;
        }
        return buffer;
    }

    public int available() throws IOException {
        // The second term counts encoded bytes still in the source, not decoded ones, so the sum
        // is only an estimate.
        return (outputLength - readPos) + in.available();
    }

    public int read() throws IOException {
        // A block may be empty, so blocks are read until one holds data.
        while (readPos >= outputLength) {
            try {
                readBlock();
            } catch (EOFException ignored) {
                return -1;
            }
        }

        return outputBuffer[readPos++] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int totalRead = 0;

        while (totalRead < length) {
            // An empty frame leaves nothing to copy, so the loop just reads another frame.
            if (readPos >= outputLength) {
                try {
                    readBlock();
                } catch (EOFException e) {
                    // Bytes already copied are returned first, and the next call reports the end.
                    if (totalRead == 0) {
                        return -1;
                    } else {
                        return totalRead;
                    }
                }
            }

            int available = outputLength - readPos;
            int toRead = Math.min(available, length - totalRead);

            System.arraycopy(outputBuffer, readPos, buffer, offset + totalRead, toRead);
            readPos += toRead;
            totalRead += toRead;
        }

        return totalRead;
    }
}
