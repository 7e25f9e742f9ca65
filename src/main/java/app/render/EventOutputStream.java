/*
 * Serializes input events, matrices, camera descriptions and font entries into a binary stream
 * through the inherited write methods. Each nullable value is led by a boolean that is true when
 * the value is absent. The wrapped stream is kept so that close() and setFlushEnabled can act on
 * it directly. When that stream is a DeflatingOutputStream, setFlushEnabled switches its
 * compression between writes. writeTouchEvent records whether the current event is a move and
 * shapes its output by it, so the reader must take the layout from the action written before the
 * coordinates.
 */
package app.render;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.fonts.FontInfo;

import camera.CameraInfoHolder;

import com.taldalio.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventOutputStream extends BufferedDataOutput {
  
  /**
   * Held alongside the superclass's copy so that close and setFlushEnabled can reach the raw
   * stream and test its type.
   */
  public final OutputStream os;
  public boolean moving;
  
  public EventOutputStream(final OutputStream os) {
    super(os);
    this.os = os;
    this.moving = false;
  }
  
  /**
   * Nested Bundles become nested JSON objects by recursion, and every other value goes through
   * JSONObject.wrap. A key whose put throws is logged and left out, so the remaining keys still
   * convert.
   */
  public static JSONObject bundleToJson(final Bundle data) {
    final JSONObject json = new JSONObject();
    for(final String key : data.keySet()) {
      try {
        final Object obj = data.get(key);
        if(obj instanceof Bundle) {
          json.put(key, bundleToJson((Bundle)obj));
        } else {
          json.put(key, JSONObject.wrap(obj));
        }
      } catch(final JSONException exc) {
        Log.e("nubo.VWEOutputStream", "Unable to write bundle key to json. key: " + key, exc);
      }
    }
    return json;
  }
  
  public void writeTouchEvent(final MotionEvent event) {
    if(event != null) {
      // The compact layout is chosen per event: only ACTION_MOVE sets moving, and any other action
      // clears it.
      if(event.getAction() == MotionEvent.ACTION_MOVE) {
        moving = true;
      } else {
        moving = false;
      }
      // False marks a present event; a null event writes only a single true.
      writeBoolean(false);
      
      final int count = event.getPointerCount();
      final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
      final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      // Properties and coordinates are copied into fresh holder objects because MotionEvent fills
      // caller-supplied instances.
      for(int i = 0; i < count; i++) {
        props[i] = new MotionEvent.PointerProperties();
        coords[i] = new MotionEvent.PointerCoords();
        event.getPointerProperties(i, props[i]);
        event.getPointerCoords(i, coords[i]);
      }
      
      writeLong(event.getDownTime());
      writeLong(event.getEventTime());
      writeInt(count);
      writeInt(event.getAction());
      
      writePointerProperties(props, count);
      for (int i = 0; i < count; i++) {
        final MotionEvent.PointerCoords c = coords[i];
        // For a move, the five shape fields of each pointer are skipped, leaving 4 ints (16 bytes)
        // instead of 9 (36). Two pointers on a move therefore take 32 bytes here rather than 72.
        if(!moving) {
          writeInt(Float.floatToIntBits(c.orientation));
          writeInt(Float.floatToIntBits(c.toolMajor));
          writeInt(Float.floatToIntBits(c.toolMinor));
          writeInt(Float.floatToIntBits(c.touchMajor));
          writeInt(Float.floatToIntBits(c.touchMinor));
        }
        writeInt(Float.floatToIntBits(c.pressure));
        writeInt(Float.floatToIntBits(c.size));
        writeInt(Float.floatToIntBits(c.x));
        writeInt(Float.floatToIntBits(c.y));
      }
      
      writeInt(Float.floatToIntBits(event.getXPrecision()));
      writeInt(Float.floatToIntBits(event.getYPrecision()));
      // The trailing state block, ending in a constant zero, is only written for non-move events,
      // matching the per-pointer rule above.
      if(!moving) {
        writeInt(event.getMetaState());
        writeInt(event.getButtonState());
        writeInt(event.getEdgeFlags());
        writeInt(event.getSource());
        writeInt(0);
      }
      
    } else {
      writeBoolean(true);
    }
  }
  
  public void setFlushEnabled(final boolean value) {
    if(os != null && os instanceof DeflatingOutputStream) {
      try {
        final DeflatingOutputStream stream = (DeflatingOutputStream)os;
        // The current block is flushed before the switch so that data already written is finished
        // in the old mode. If flushBlock throws, the mode stays as it was and the exception is
        // only printed.
        if(value != stream.compressing) {
          stream.flushBlock();
          stream.compressing = value;
        }
      } catch(final IOException exc) {
        exc.printStackTrace();
      }
    }
  }
  
  public void writeDeviceInfos(final CameraInfoHolder[] infos) throws UTFDataFormatException {
    // The count is always written, but a count of 0 or of 11 and above ends the record with
    // nothing after it.
    writeInt(infos.length);
    if (infos.length == 0 || infos.length >= 11) {
      return;
    }
    for (int i = 0; i < infos.length; i++) {
      writeInt(infos[i].info.facing);
      writeInt(infos[i].info.orientation);
      final String errorMsg = infos[i].name;
      // A non-null name follows a false flag; a null name writes only true, in the same way as
      // every other nullable field.
      if (errorMsg != null) {
        writeBoolean(false);
        writeUTF(errorMsg);
        continue;
      }
      writeBoolean(true);
    }
  }
  
  public void writeKeyEvent(final KeyEvent event) throws UTFDataFormatException {
    if(event != null) {
      writeBoolean(false);
      writeLong(event.getDownTime());
      writeLong(event.getEventTime());
      writeInt(event.getAction());
      writeInt(event.getKeyCode());
      writeInt(event.getRepeatCount());
      writeInt(event.getMetaState());
      writeInt(event.getDeviceId());
      writeInt(event.getScanCode());
      writeInt(event.getFlags());
      writeInt(event.getSource());
      final String characters = event.getCharacters();
      if(characters != null) {
        writeBoolean(false);
        writeUTF(characters);
      } else {
        writeBoolean(true);
      }
    } else {
      writeBoolean(true);
    }
  }
  
  public void writeMatrix(final Matrix matrix) {
    if(matrix != null) {
      writeBoolean(false);
      // An identity matrix writes a flags byte of 0 with no values. That is the same encoding as a
      // matrix whose every entry equals its default.
      if(matrix.isIdentity()) {
        writeByte(0);
      } else {
        final float[] buffer = new float[9];
        matrix.getValues(buffer);
        byte flags = 0;
        // Diagonal entries 0, 4 and 8 count only when they are not 1, and the others only when
        // they are not 0. Bits 0 to 5 mark entries 0 to 5 and bit 6 marks entry 8. Non-zero
        // perspective entries 6 and 7 are logged and never sent.
        for(int i = 0; i < buffer.length; i++) {
          if(i == 0 || i == 4 || i == 8) {
            if(buffer[i] == 1.0f) {
              continue;
            }
          } else if(buffer[i] == 0.0f) {
            continue;
          }
          if(i == 8) {
            // the value at index 8 is flagged with bit 6
            flags |= 0x40;
          } else if(i != 6 && i != 7) {
            flags |= (1 << i);
          } else {
            Log.e("nubo.VWEOutputStream", "writeMatrix. illegal matrix values." +
              ", matrix[6]: " + buffer[6] +
              ", matrix[7]: " + buffer[7]);
          }
        }
        writeByte(flags);
        // Values follow in bit order, with bit 6 reading entry 8. For example, a scale of 2 with
        // an x translation of 10 gives [2,0,10,0,2,0,0,0,1], flags 0x15, then the values 2, 10 and
        // 2.
        for(int i = 0; i < 7; i++) {
          if((flags >> i & 1) == 1) {
            final float value = (i == 6 ? buffer[8] : buffer[i]);
            writeInt(Float.floatToIntBits(value));
          }
        }
      }
    } else {
      writeBoolean(true);
    }
  }
  
  public void writeMotionEvent(final MotionEvent event) {
    if (event != null) {
      writeBoolean(false);
      
      final int count = event.getPointerCount();
      final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
      final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for(int i = 0; i < count; i++) {
        props[i] = new MotionEvent.PointerProperties();
        coords[i] = new MotionEvent.PointerCoords();
        event.getPointerProperties(i, props[i]);
        event.getPointerCoords(i, coords[i]);
      }
      
      // Unlike writeTouchEvent, every field is always written, per-pointer fields come in a
      // different order, and the event flags end the record.
      writeLong(event.getDownTime());
      writeLong(event.getEventTime());
      writeInt(count);
      writeInt(event.getAction());
      
      writePointerProperties(props, count);
      for (int i = 0; i < count; i++) {
        final MotionEvent.PointerCoords c = coords[i];
        writeInt(Float.floatToIntBits(c.orientation));
        writeInt(Float.floatToIntBits(c.pressure));
        writeInt(Float.floatToIntBits(c.size));
        writeInt(Float.floatToIntBits(c.toolMajor));
        writeInt(Float.floatToIntBits(c.toolMinor));
        writeInt(Float.floatToIntBits(c.touchMajor));
        writeInt(Float.floatToIntBits(c.touchMinor));
        writeInt(Float.floatToIntBits(c.x));
        writeInt(Float.floatToIntBits(c.y));
      }
      
      writeInt(event.getMetaState());
      writeInt(event.getButtonState());
      writeInt(Float.floatToIntBits(event.getXPrecision()));
      writeInt(Float.floatToIntBits(event.getYPrecision()));
      writeInt(event.getEdgeFlags());
      writeInt(event.getSource());
      writeInt(event.getFlags());
    } else {
      Log.e("nubo.VWEOutputStream", "logEB: MotionEvent is null");
      writeBoolean(true);
    }
  }
  
  /**
   * Closes the wrapped stream, which is the socket's stream (or the deflater over it); the
   * ByteArrayOutputStream close alone does nothing.
   */
  @Override
  public void close() throws IOException {
    if(os != null) {
      os.close();
    }
  }
  
  /**
   * The count, then for each entry a null flag and, when present, the family (null flag and UTF,
   * as strings go) and the style.
   */
  public void writeTypefaceEntries(final FontInfo[] entries) throws UTFDataFormatException {
    writeInt(entries.length);
    for(final FontInfo entry : entries) {
      if(entry != null) {
        writeBoolean(false);
        if(entry.family != null) {
          writeBoolean(false);
          writeUTF(entry.family);
        } else {
          writeBoolean(true);
        }
        writeInt(entry.style);
      } else {
        writeBoolean(true);
      }
    }
  }
  
  public void writePointerProperties(final MotionEvent.PointerProperties[] data, final int count) {
    // Walks the whole array; both callers pass arrays sized to the pointer count, so each pointer
    // gives an id and a tool type.
    for (int i = 0; i < data.length; i++) {
      final MotionEvent.PointerProperties p = data[i];
      writeInt(p.id);
      writeInt(p.toolType);
    }
  }
}
