/*
 * Writes one queued command to an EventOutputStream. The command code is written either as a byte
 * inside a framed record or as a bare int, chosen by the revision captured at construction and by
 * the command code. It may be followed by the session id, the short parameter and each extra
 * argument by runtime type. The record is then finished and flushed, and when tracking is on, its
 * length is added to NetworkStats under the short parameter.
 */
package app.render;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.fonts.FontInfo;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class SendCmdRunnable implements Runnable {

    public final byte command;
    public final String sessionId;
    public final int arg;
    public final Object[] args;
    public final EventOutputStream writer;
    public final NetworkStats sink;
    // cached revision, selects the wire format
    public int apiLevel = 0;
    /**
     * Comes from the manager's headless flag; sent lengths reach the stats sink only when this is
     * true.
     */
    public final boolean trackStats;

    public SendCmdRunnable(boolean trackStats, NetworkStats sink, EventOutputStream writer, byte command, String sessionId, int arg, Object[] args) {
        this.sink = sink;
        this.writer = writer;
        this.command = command;
        this.sessionId = sessionId;
        this.arg = arg;
        this.args = args;
        // The revision is read once here, so a later change does not alter this command's format.
        apiLevel = ClientApp.getCachedRevision();
        this.trackStats = trackStats;
    }

    @Override
    public final void run() {
        boolean unblock = false;
        try {
            if (writer == null) {
                Log.e("nubo.SendCmdRunnable", "run. mVweOS is null");
                return;
            }
            // Commands 3, 5 and 35 get a framed record only with the default management URL from
            // revision 77. Before the record starts, the shared throttle thresholds are reset and
            // compression is switched back on.
            if (NuboParams.defaultMgmtUrl && (apiLevel >= 77) && (command == 3 || command == 5
                    || command == 35)) {
                // Reset the throttle before these commands
                final OutputStream os = writer.os;
                if (os != null && os instanceof DeflatingOutputStream) {
                    final DeflatingOutputStream deflater = (DeflatingOutputStream) os;
                    DeflatingOutputStream.compressThreshold = 50;
                    DeflatingOutputStream.ratioThreshold = 90;
                    deflater.passThrough = false;
                }
                // Set start of new record
                writer.beginRecord();
                // Write command code
                writer.writeByte(command);
            } else if (apiLevel >= 55 && command != 3 && command != 5 && command != 35) {
                final OutputStream stream = writer.os;
                if (stream instanceof DeflatingOutputStream ? ((DeflatingOutputStream) stream).passThrough : true) {
                    // Commands are dropped while the stream passes through
                    return;
                }
                // Set blocking code
                if (command == 19 && (stream instanceof DeflatingOutputStream ? ((DeflatingOutputStream) stream).compressing : false)) {
                    unblock = true;
                    writer.setFlushEnabled(false);
                }
                // Set start of new record
                writer.beginRecord();
                // Write command code
                writer.writeByte(command);
            } else {
                // Older revisions, and commands 3, 5 and 35 outside the framed case, write the
                // code as an int with no record framing.
                writer.writeInt(command);
            }

            // The session id goes as a null flag followed by the UTF string. It is always written
            // with the default management URL, and otherwise from revision 78 for commands other
            // than 3, 5 and 35.
            if (NuboParams.defaultMgmtUrl || ((apiLevel >= 78) && command != 3 && command != 5
                    && command != 35)) {
                if (sessionId != null) {
                    writer.writeBoolean(false);
                    writer.writeUTF(sessionId);
                } else {
                    writer.writeBoolean(true);
                }
            }
            // -1000 means no short parameter: nothing is written for it and no stats are recorded.
            if (arg != -1000) {
                writer.writeInt(arg);
            }
            if (args != null) {

                for (int i = 0; i < args.length; i++) {
                    // Arrays of int, float, byte and char carry an int length prefix, floats go as
                    // their int bit patterns, and strings, rects and bundles carry a leading null
                    // flag.
                    final Object arg = args[i];

                    if (arg instanceof Integer) {
                        writer.writeInt((Integer) arg);
                    } else if (arg instanceof Float) {
                        writer.writeInt(Float.floatToIntBits((Float) arg));
                    } else if (arg instanceof Boolean) {
                        writer.writeBoolean((Boolean) arg);
                    } else if (arg instanceof Long) {
                        writer.writeLong((Long) arg);
                    } else if (arg instanceof MotionEvent) {
                        // Motion events use the newer encoding from revision 55 on.
                        if (apiLevel >= 55) {
                            writer.writeMotionEvent(((MotionEvent) arg));
                        } else {
                            writer.writeTouchEvent(((MotionEvent) arg));
                        }
                    } else if (arg instanceof KeyEvent) {
                        writer.writeKeyEvent(((KeyEvent) arg));
                    } else if (arg instanceof int[]) {
                        final int[] values = (int[]) arg;
                        writer.writeInt(values.length);
                        for (int j = 0; j < values.length; j++) {
                            writer.writeInt(values[j]);
                        }
                    } else if (arg instanceof float[]) {
                        final float[] values = (float[]) arg;
                        writer.writeInt(values.length);
                        for (int j = 0; j < values.length; j++) {
                            writer.writeInt(Float.floatToIntBits(values[j]));
                        }
                    } else if (arg instanceof Matrix) {
                        writer.writeMatrix((Matrix) arg);
                    } else if (arg instanceof String) {
                        final String value = (String) arg;
                        if (value != null) {
                            writer.writeBoolean(false);
                            writer.writeUTF(value);
                        } else {
                            writer.writeBoolean(true);
                        }
                    } else if (arg instanceof Rect) {
                        final Rect rect = (Rect) arg;
                        if (rect != null) {
                            writer.writeBoolean(false);
                            writer.writeInt(rect.left);
                            writer.writeInt(rect.top);
                            writer.writeInt(rect.right);
                            writer.writeInt(rect.bottom);
                        } else {
                            writer.writeBoolean(true);
                        }
                    } else if (arg instanceof RectF) {
                        final RectF rect = (RectF) arg;
                        if (rect != null) {
                            writer.writeBoolean(false);
                            writer.writeInt(Float.floatToIntBits(rect.left));
                            writer.writeInt(Float.floatToIntBits(rect.top));
                            writer.writeInt(Float.floatToIntBits(rect.right));
                            writer.writeInt(Float.floatToIntBits(rect.bottom));
                        } else {
                            writer.writeBoolean(true);
                        }
                    } else if (arg instanceof byte[]) {
                        final byte[] values = (byte[]) arg;
                        writer.writeInt(values.length);
                        if (values.length > 0) {
                            writer.write(values, 0, values.length);
                        }
                    } else if (arg instanceof char[]) {
                        final char[] values = (char[]) arg;
                        writer.writeInt(values.length);
                        for (int j = 0; j < values.length; j++) {
                            // Each char is written as a 16-bit short.
                            writer.writeShort(values[j]);
                        }
                    } else if (arg instanceof Byte) {
                        writer.writeByte((Byte) arg);
                    } else if (arg instanceof FontInfo[]) {
                        writer.writeTypefaceEntries((FontInfo[]) arg);
                    } else if (arg instanceof Bundle) {
                        // A Bundle is turned into JSON text and then sent like a string.
                        final String value = EventOutputStream.bundleToJson((Bundle) arg).toString();
                        if (value != null) {
                            writer.writeBoolean(false);
                            writer.writeUTF(value);
                        } else {
                            writer.writeBoolean(true);
                        }
                    } else if (arg == null) {
                        // A null argument is written as just the true null flag.
                        writer.writeBoolean(true);
                    } else {
                        // An unsupported type is logged and skipped, so nothing is written for
                        // that slot.
                        Log.e("nubo.SendCmdRunnable", "Invalid class:" + arg.getClass().getName() + " on cnd: " + command);
                    }
                }
            }
            // The record is finished under the same conditions that began it, so each record begun
            // is closed unless an IOException intervenes.
            if (NuboParams.defaultMgmtUrl && (apiLevel >= 77)  && (command == 3 || command == 5
                    || command == 35)) {
                writer.finishRecord();
            } else if (apiLevel >= 55 && command != 3 && command != 5 && command != 35) {
                writer.finishRecord();
            }
            writer.flush();
            // Stats need a framing revision, a real short parameter, a positive lastLength read
            // after this flush, and a tracking runnable.
            if (apiLevel >= 55 && arg != -1000
                    && sink != null && writer.lastLength > 0 && trackStats) {
                sink.addSent(arg, writer.lastLength);
            }

        } catch (IOException e) {
            Log.e("nubo.SendCmdRunnable", "run. Exception");
            e.printStackTrace();
        }
        if (unblock && writer != null) {
            // Set socket to blocking
            writer.setFlushEnabled(true);
        }
    }
}
