/*
 * Big-endian DataOutput that collects bytes in the inherited ByteArrayOutputStream buffer and
 * forwards them to the sink in batches. Every writer adds its byte count to writtenCount, so
 * beginRecord and finishRecord can frame a record with a 4-byte length that is patched in after
 * the body is written. finishRecord sends the buffer to the sink once 8192 or more bytes are
 * staged, and flush always does so and then flushes the sink. Pair each beginRecord with
 * finishRecord before a flush, because a drain discards the buffer that markPos points into.
 */
package app.render;

import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

public abstract class BufferedDataOutput extends ByteArrayOutputStream implements DataOutput {
    public final OutputStream sink;
    /**
     * Staging area reused by every fixed-width writer and by finishRecord; eight bytes cover the
     * widest value, a long.
     */
    public final byte[] scratch = new byte[8];
    /**
     * Offset in buf where the current record's 4-byte length placeholder starts.
     */
    public int markPos = 0;
    /**
     * Bytes written since the last finishRecord or flush; it becomes the record length and
     * includes the four placeholder bytes.
     */
    public int writtenCount = 0;
    /**
     * Length of the most recently finished record.
     */
    public int lastLength = 0;

    public BufferedDataOutput(OutputStream out) {
        super();
        sink = out;
    }

    // Reserves room for the record length, filled in by finishRecord.
    public final void beginRecord() {
        // The placeholder goes through writeInt, so it counts toward writtenCount: right after a
        // finish, a record whose body is one writeInt reports length 8.
        markPos = count;
        writeInt(0);
    }

    public final void finishRecord() throws IOException {
        // Converts the running count to four big-endian bytes and copies them over the
        // placeholder; the offset check keeps the copy inside buf.
        EndianBytes.putInt(scratch, writtenCount, ByteOrder.BIG_ENDIAN);
        byte[] marker = scratch;
        int offset = markPos;

        synchronized (this) {
            int length = marker.length;
            if (length < 0 || length < 4) {
                Log.e("NuboByteArrOutStream", "ArrayIndexOutOfBounds. arrayLength: " + marker.length + ", offset: " + 0 + ", count: " + 4);
            } else if (offset >= 0 && offset <= buf.length - 4) {
                System.arraycopy(marker, 0, buf, offset, 4);
            }
        }

        lastLength = writtenCount;
        writtenCount = 0;

        // Drains only between records, once at least 8192 bytes are staged; a fresh 32-byte array
        // replaces buf so one large record does not keep its memory, and markPos restarts at 0 to
        // match.
        if (count >= 8192) {
            writeTo(sink);
            reset();
            buf = new byte[32];
            markPos = 0;
        }
    }

    /**
     * Sends every staged byte, whether or not its record is finished, and clears the record
     * counters.
     */
    public final void flush() throws IOException {
        writeTo(sink);
        sink.flush();
        reset();
        buf = new byte[32];
        markPos = 0;
        writtenCount = 0;
    }

    public final synchronized void write(int value) {
        super.write(value);
        writtenCount++;
    }

    public final void writeBoolean(boolean value) {
        // Goes through super.write so the count is added only here; this class's own bulk write
        // override would add it a second time.
        scratch[0] = (byte) (value ? 1 : 0);
        super.write(scratch, 0, 1);
        writtenCount++;
    }

    public final void writeByte(int value) {
        scratch[0] = (byte) (value & 0xff);
        super.write(scratch, 0, 1);
        writtenCount++;
    }

    public final void writeBytes(String value) {
        // An empty string writes nothing, and each char keeps only its low 8 bits.
        if (value.length() == 0) return;

        byte[] buffer = new byte[value.length()];
        for (int i = 0; i < value.length(); i++) {
            buffer[i] = (byte) value.charAt(i);
        }

        super.write(buffer, 0, buffer.length);
        writtenCount += buffer.length;
    }

    public final void writeChar(int value) {
        writeShort(value);
    }

    public final void writeChars(String value) throws UnsupportedEncodingException {
        // Two bytes per char, high byte first, with no length prefix.
        byte[] buffer = value.getBytes("UTF-16BE");
        super.write(buffer, 0, buffer.length);
        writtenCount += buffer.length;
    }

    public final void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public final void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public final void writeInt(int value) {
        EndianBytes.putInt(scratch, value, ByteOrder.BIG_ENDIAN);
        super.write(scratch, 0, 4);
        writtenCount += 4;
    }

    public final void writeLong(long value) {
        ByteOrder order = ByteOrder.BIG_ENDIAN;
        // The high word goes out first, so 1L << 32 is written as 00 00 00 01 00 00 00 00.
        int high = (int) (value >> 32);

        scratch[0] = (byte) ((high >> 24) & 0xff);
        scratch[1] = (byte) ((high >> 16) & 0xff);
        scratch[2] = (byte) ((high >> 8) & 0xff);
        scratch[3] = (byte) (high & 0xff);

        int low = (int) value;
        scratch[4] = (byte) ((low >> 24) & 0xff);
        scratch[5] = (byte) ((low >> 16) & 0xff);
        scratch[6] = (byte) ((low >> 8) & 0xff);
        scratch[7] = (byte) (low & 0xff);

        super.write(scratch, 0, 8);
        writtenCount += 8;
    }

    public final void writeShort(int value) {
        EndianBytes.putShort(scratch, (short) value, ByteOrder.BIG_ENDIAN);
        super.write(scratch, 0, 2);
        writtenCount += 2;
    }

    // Modified UTF-8 with a 2-byte length prefix, as DataOutputStream writes it.
    public final void writeUTF(String value) throws UTFDataFormatException {
        int length = value.length();
        long encodedLength = 0;

        // First pass sizes the encoding: 1 byte for 1..127, 2 bytes for char 0 and for values up
        // to 2047, 3 bytes above that; it stops as soon as the total passes 65535, the most the
        // 2-byte prefix can hold.
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c != 0 && c <= 127) {
                encodedLength++;
            } else if (c <= 2047) {
                encodedLength += 2;
            } else {
                encodedLength += 3;
            }

            if (encodedLength > 65535) {
                throw new UTFDataFormatException("String more than 65535 UTF bytes long");
            }
        }

        int size = (int) encodedLength;
        int totalLength = size + 2;
        byte[] buffer = new byte[totalLength];
        EndianBytes.putShort(buffer, (short) size, ByteOrder.BIG_ENDIAN);

        int pos = 2;
        length = value.length();

        // Second pass encodes the chars; 'é' (0xE9) becomes C3 A9, so "é" is written as 00 02 C3
        // A9.
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c != 0 && c <= 127) {
                buffer[pos++] = (byte) c;
            } else {
                if (c <= 2047) {
                    buffer[pos] = (byte) (0xc0 | (0x1f & (c >> 6)));
                    pos++;
                    buffer[pos] = (byte) (0x80 | (0x3f & c));
                    pos++;
                } else {
                    buffer[pos] = (byte) (0xe0 | (0xf & (c >> 12)));
                    pos++;
                    buffer[pos] = (byte) (0x80 | ((c >> 6) & 0x3f));
                    pos++;
                    buffer[pos] = (byte) (0x80 | (c & 0x3f));
                    pos++;
                }
            }
        }

        super.write(buffer, 0, totalLength);
        writtenCount += totalLength;
    }

    /**
     * Bulk writes from callers are counted here; the class's own writers call super.write directly
     * so they are not counted twice.
     */
    public final void write(byte[] buffer, int offset, int length) {
        super.write(buffer, offset, length);
        writtenCount += length;
    }
}
