package app.render;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Test;

/** The gateway's block framing: a flag byte (1 = deflated), a big-endian length, then the payload. */
public class InflatingInputStreamTest {

    static byte[] block(byte[] payload, boolean deflate) throws IOException {
        byte[] body = payload;
        if (deflate) {
            Deflater deflater = new Deflater();
            deflater.setInput(payload);
            deflater.finish();
            byte[] buf = new byte[payload.length + 64];
            body = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
            deflater.end();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(deflate ? 1 : 0);
        data.writeInt(body.length);
        data.write(body);
        return out.toByteArray();
    }

    @Test
    public void readsPlainAndDeflatedBlocksAsOneStream() throws IOException {
        byte[] first = "plain block;".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "deflated block, deflated block, deflated block".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(block(first, false));
        wire.write(block(second, true));

        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals('p', in.read());
        byte[] rest = new byte[first.length - 1 + second.length];
        assertEquals(rest.length, in.read(rest, 0, rest.length));
        assertEquals("lain block;" + new String(second, StandardCharsets.US_ASCII), new String(rest, StandardCharsets.US_ASCII));
        assertEquals(-1, in.read());
    }

    @Test
    public void anEmptyBlockIsSkipped() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(block("ab".getBytes(StandardCharsets.US_ASCII), false));
        wire.write(block(new byte[0], false));
        wire.write(block("c".getBytes(StandardCharsets.US_ASCII), false));
        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        assertEquals('c', in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void aTruncatedBlockEndsTheStream() throws IOException {
        byte[] whole = block("abcdef".getBytes(StandardCharsets.US_ASCII), false);
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length - 2);
        InflatingInputStream in = new InflatingInputStream(new ByteArrayInputStream(cut));
        byte[] buf = new byte[6];
        assertEquals(-1, in.read(buf, 0, buf.length));
    }
}
