package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class that stores organized sensor sessions.
 */
public final class ReconnectionStore {
  /**
   * Maps client id to SensorGroup; every access in this class holds this map's lock.
   */
  public final HashMap sessions = new HashMap();
  public static ReconnectionStore instance;
  public final SensorManager sensorManager;
  
  /**
   * Creates a new instance.
   * 
   * @param activity the activity.
   */
  public ReconnectionStore(final NuboClientActivity activity) {
    sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
  }
  
  /**
   * Disables client sensors.
   * 
   * @param clientId the client id or NuboClientActivity.NO_VALUE if all 
   *     sensors should be disabled.
   */
	public final void disableClientSensors(final int clientId) {
	  // NO_VALUE matches every group. Each matching forwarder is unregistered from all its sensors
	  // before the groups are removed.
	  synchronized(sessions) {
  		final Iterator iterator = sessions.entrySet().iterator();
  		while (iterator.hasNext()) {
        final SensorGroup sensorGroup = (SensorGroup)((Map.Entry)iterator.next()).getValue();
        if(clientId == NuboClientActivity.NO_VALUE || sensorGroup.groupId == clientId) {
          final Iterator i = sensorGroup.listeners.entrySet().iterator();
          while (i.hasNext()) {
            final SensorEventForwarder listener = (SensorEventForwarder)((Map.Entry)i.next()).getValue();
            sensorManager.unregisterListener(listener);
          }
        }
  		}
  		// Groups are removed after the walk rather than during it, since removing through the map
  		// while iterating would throw ConcurrentModificationException.
  		if(clientId != NuboClientActivity.NO_VALUE) {
    		sessions.remove(clientId);
  		} else {
  		  sessions.clear();
  		}
	  }
	}
	
	/**
	 * Disables a sensor.
	 * 
	 * @param clientId the client id.
	 * @param type the sensor type.
	 * @param requestId the request id.
	 * @see android.hardware.Sensor
	 */
	public final void disableSensor(final int clientId, final int type, final int requestId) {
	  Sensor sensor = null;
	  SensorEventForwarder sensorEventListener;
	  // Lookups happen under the lock; the unregister call is made after the lock is released.
	  synchronized(sessions) {
  		final SensorGroup sensorGroup = (SensorGroup)sessions.get(clientId);
  		if(sensorGroup == null){
  			return;
  		}
  		sensorEventListener = (SensorEventForwarder)sensorGroup.listeners.get(requestId);
    	if(sensorEventListener == null) {
    		return;
    	}
		  sensor = sensorManager.getDefaultSensor(type);
		  if (sensor == null) {
		 	  Log.e("NuboSensorManager", "disableSensor. sensor not found for type: " + type);
		 	  return;
		  }
	  }
		// Unregisters only this sensor. The forwarder stays in its group, so a later enableSensor
		// with the same request id reuses it along with its throttle times.
		sensorManager.unregisterListener(sensorEventListener, sensor);
	}
	
	/**
	 * Enables a sensor.
	 * 
	 * @param clientId the client id.
	 * @param type the sensor type.
	 * @param requestId the request id.
	 * @param delay the maximum report latency in microseconds.
	 */
	public final void enableSensor(final int clientId, final int type, final int requestId, final int delay) {
	  Sensor sensor = null;
    SensorEventForwarder sensorEventListener;
    // The group and forwarder are created even when no sensor of this type exists, and they stay
    // until disableClientSensors removes them.
    synchronized(sessions) {
      SensorGroup sensorGroup = (SensorGroup)sessions.get(clientId);
      if(sensorGroup == null) {
        sensorGroup = new SensorGroup();
        sensorGroup.groupId = clientId;
        sessions.put(clientId, sensorGroup);
      }
      sensorEventListener = (SensorEventForwarder)sensorGroup.listeners.get(requestId);
      if(sensorEventListener == null) {
        sensorEventListener = new SensorEventForwarder();
        sensorEventListener.clientId = clientId;
        sensorEventListener.requestId = requestId;
        sensorGroup.listeners.put(requestId, sensorEventListener);
      }
  		sensor = sensorManager.getDefaultSensor(type);
  		if (sensor == null) {
  			Log.e("NuboSensorManager", "enableSensor. sensor not found for type: " + type);
  			return;
  		}
    }
    // Sampling uses SENSOR_DELAY_NORMAL; delay only sets the maximum batching latency.
    sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, delay);
	}
}
