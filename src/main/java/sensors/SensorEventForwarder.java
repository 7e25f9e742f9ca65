/*
 * Forwards sensor readings through OutputStreamManager as command 64, tagged with this forwarder's
 * client and request ids, and throttles each sensor type separately by wall-clock time.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.render.OutputStreamManager;

import java.util.HashMap;

/**
 * A class for forwarding sensor events, at most one per sensor type
 * every 500 ms.
 */
public final class SensorEventForwarder implements SensorEventListener {
  public int requestId;
  public int clientId;
  public final HashMap lastEventTimes = new HashMap();
  
  @Override
  public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    // do nothing.
  }
  
  @Override
  public final void onSensorChanged(final SensorEvent event) {
    final int type = event.sensor.getType();
    final long now = System.currentTimeMillis();
    final Long old = (Long)lastEventTimes.get(type);
    if(old != null) {
      final long diff = now - old.longValue();
      // Dropped events leave the stored time untouched: events at 0, 300 and 600 ms send the first
      // and the last.
      if(diff < 500L) {
        return;
      }
    }
    OutputStreamManager.getInstance().sendCmd((byte)64, clientId, 1, requestId, type, event.values, event.accuracy, event.timestamp);
    lastEventTimes.put(type, now);
  }
}
