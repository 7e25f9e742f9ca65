package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.taldalio.client.NuboClientActivity;

import app.client.support.ConnectionListener;

/**
 * A class that listens accelerometer events. When the proposed screen
 * orientation has changed a rotation task is posted.
 */
public final class OrientationListener implements SensorEventListener {
  
  /**
   * @see android.hardware.SensorEventListener#onAccuracyChanged(
   * android.hardware.Sensor, int)
   */
  @Override
  public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    // nothing done here.
  }
  
  /** the activity. */
  public final NuboClientActivity activity;
  /** the sensor manager. */
  public final SensorManager sensorManager;
  /** the accelerometer. */
  public final Sensor accelerometer;
  /** the filtered x axis acceleration. */
  public float filteredX;
  /** the filtered y axis acceleration. */
  public float filteredY;
  /** the filtered z axis acceleration. */
  public float filteredZ;
  /** the time when the tilt angle was found to have stayed at 75 degrees or more for a second. */
  public long steepSince;
  /** the time when device's tilt angle was reported to have been increasing. */
  public long risingSince;
  /** the time of the last sample whose acceleration magnitude was far from gravity. */
  public long accelerationSince;
  /** the last sensor event time. */
  public long lastTimestamp;
  /** the current rotation. */
  public int rotation;
  /** the proposed rotation. */
  public int candidateRotation;
  /** the time at which the proposed rotation became different */
  public long candidateSince;
  /** the task that change the rotation. */
  public final Runnable rotationTask;
  /** the accepted tilt angle ranges per rotation. */
  public final int[][] rotationRanges;
  /** the last reported rotation, used to keep a margin at rotation boundaries. */
  public int forcedRotation;
  /** the tilt angle history. */
  public final float[] angleHistory;
  /** the time when the history was recorded */
  public final long[] timeHistory;
  /** the next history index */
  public int sampleIndex;
  /** object synchronization lock */
  public final Object lock;
  /** is the listener registered to sensor manager. */
  public boolean registered;
  
  /**
   * Creates a new instance.
   * 
   * @param activity the activity.
   * @param task the rotation task.
   */
  public OrientationListener(final NuboClientActivity activity, final ConnectionListener task) {
    this.lastTimestamp = Long.MIN_VALUE;
    // Inclusive tilt range in degrees accepted for each rotation 0-3, indexed by proposed
    // rotation.
    this.rotationRanges = new int[][] { { -25, 70}, { -25, 65}, { -25, 60}, { -25, 65} };
    // -1 means nothing has been reported yet and turns off the boundary margin.
    this.forcedRotation = -1;
    // A ring buffer of 40 samples. A timeHistory slot holding Long.MIN_VALUE marks where the
    // backward walks stop.
    this.angleHistory = new float[40];
    this.timeHistory = new long[40];
    this.lock = new Object();
    this.registered = false;
    this.activity = activity;
    this.rotationTask = task;
    this.sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    resetState();
  }
  
  /**
   * Stops to listen sensor events.
   */
  public final void stopListening() {
    synchronized(lock) {
      if(accelerometer != null && registered) {
        sensorManager.unregisterListener(this);
        registered = false;
      }
    }
  }
  
  /**
   * Resets the state.
   */
  public final void resetState() {
    this.lastTimestamp = Long.MIN_VALUE;
    this.rotation = -1;
    this.steepSince = this.risingSince = this.accelerationSince = Long.MIN_VALUE;
    this.candidateRotation = -1;
    this.candidateSince = Long.MIN_VALUE;
    // Slot 0 becomes the end marker and writing starts at slot 1, so an empty history stops both
    // walks at once.
    this.timeHistory[0] = Long.MIN_VALUE;
    sampleIndex = 1;
  }
  
  /**
   * @see android.hardware.SensorEventListener#onSensorChanged(
   * android.hardware.SensorEvent)
   */
  @Override
  public final void onSensorChanged(final SensorEvent event) {
    int previousRotation;
    int newRotation;
    synchronized(lock) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      // Ignore bad accelerometer data.
      boolean invalid = false;
      final long timestamp = event.timestamp;
      // Converts nanoseconds to milliseconds. After a reset lastTimestamp is Long.MIN_VALUE, the
      // check below fails, and this value goes unused.
      final float timeDelta = (timestamp - lastTimestamp) * 1.0E-6f;
      // A backward step, a gap of over one second or an all-zero reading restarts the state, and
      // the raw values then seed the filter.
      if (timestamp < lastTimestamp || timestamp > lastTimestamp + 1000000000L || (x == 0.0f && y == 0.0f && z == 0.0f)) {
        resetState();
        invalid = true;
      } else {
        // Apply a low-pass filter to the acceleration up vector in cartesian space.
        final float alpha = timeDelta / (200.0f + timeDelta);
        x = filteredX + alpha * (x - filteredX);
        y = filteredY + alpha * (y - filteredY);
        z = filteredZ + alpha * (z - filteredZ);
      }
      lastTimestamp = timestamp;
      filteredX = x;
      filteredY = y;
      filteredZ = z;
      filter: {
        if(!invalid) {
          // Calculate the magnitude of the acceleration vector
          final float magnitude = (float)Math.sqrt(x * x + y * y + z * z);
          if (magnitude < 1.0f) {
            // too small to determine an orientation
            candidateRotation = -1;
            candidateSince = Long.MIN_VALUE;
          } else {
            // remember when the acceleration was far from gravity
            if (magnitude < 5.80665f || magnitude > 13.80665f) {
              accelerationSince = timestamp;
            }
            // Calculate the tilt angle.
            // This is the angle between the up vector and the x-y plane (the plane of
            // the screen) in a range of [-90, 90] degrees.
            //   -90 degrees: screen horizontal and facing the ground (overhead)
            //     0 degrees: screen vertical
            //    90 degrees: screen horizontal and facing the sky (on table)
            final int tiltAngle = (int)Math.round(Math.asin(z / magnitude) * 57.295780181884766);
            
            // Update the tilt history.
            angleHistory[sampleIndex] = tiltAngle;
            timeHistory[sampleIndex] = timestamp;
            sampleIndex = (sampleIndex + 1) % 40;
            // The slot after the newest sample is marked as the end, so at most 39 samples are
            // kept.
            timeHistory[sampleIndex] = Long.MIN_VALUE;
            
            // Check, walking back through the history, whether the tilt angle
            // has stayed at 75 degrees or more for a second.
            int index = sampleIndex;
            // Walks from the newest sample back. The tilt counts as steep only if every sample,
            // back to one at least a second old, is at 75 degrees or more.
            while (true) {
              if (index == 0) {
                index = 40;
              }
              index--;
              if (timeHistory[index] == Long.MIN_VALUE) {
                index = -1;
              }
              if (index < 0 || angleHistory[index] < 75.0f) {
                break;
              }
              if (timeHistory[index] + 1000000000L <= timestamp) {
                steepSince = timestamp;
                break;
              }
            }
            
            // Check whether the tilt angle has risen by 20 degrees or more
            // within the last 300 ms.
            index = sampleIndex;
            // The tilt counts as rising if any sample from the last 300 ms is at least 20 degrees
            // below the current tilt.
            while (true) {
              if (index == 0) {
                index = 40;
              }
              index--;
              if (timeHistory[index] == Long.MIN_VALUE) {
                index = -1;
              }
              if (index < 0 || timeHistory[index] + 300000000L < timestamp) {
                break;
              }
              if (angleHistory[index] + 20.0f <= tiltAngle) {
                // rising
                risingSince = timestamp;
                break;
              }
            }
            
            // If the tilt angle is too close to horizontal then we cannot reliably
            // determine the rotation orientation of the screen.
            if (Math.abs(tiltAngle) > 75) {
              candidateRotation = -1;
              candidateSince = Long.MIN_VALUE;
            } else {
              
              // Calculate the orientation angle.
              // This is the angle between the x-y projection of the up vector onto
              // the +y-axis, increasing clockwise in a range of [0, 360] degrees.
              int orientationAngle = (int)Math.round(-Math.atan2(-x, y) * 57.295780181884766);
              if (orientationAngle < 0) {
                // atan2 returns [-180, 180]; normalize to [0, 360]
                orientationAngle += 360;
              }
              // Find the nearest rotation.
              int proposedRotation = ((orientationAngle + 45) / 90);
              if (proposedRotation == 4) {
                proposedRotation = 0;
              }
              
              // Accept the rotation only if the tilt angle is within its range.
              final int[] tiltRange = rotationRanges[proposedRotation];
              if (tiltAngle >= tiltRange[0] && tiltAngle <= tiltRange[1]) {
                // Next to the last reported rotation, the 45-degree boundary shifts 22-23 degrees
                // into the proposed rotation, and rejected angles clear the candidate. For
                // example, with forcedRotation 0 or 1, proposing 1 needs orientationAngle of at
                // least 67. With forcedRotation 1, angles from 24 to 45 are rejected.
                if(forcedRotation >= 0) {
                  // Reject angles too close to the boundary with the last reported rotation.
                  if(proposedRotation == forcedRotation || proposedRotation == (forcedRotation + 1) % 4) {
                    final int threshold = proposedRotation * 90 - 23;
                    if(proposedRotation != 0 ? orientationAngle < threshold : orientationAngle >= 315 && orientationAngle < threshold + 360) {
                      candidateRotation = -1;
                      candidateSince = Long.MIN_VALUE;
                      break filter;
                    }
                  }
                  if(proposedRotation == forcedRotation || proposedRotation == (forcedRotation + 3) % 4) {
                    final int threshold = proposedRotation * 90 + 23;
                    if(proposedRotation != 0 ? orientationAngle > threshold : orientationAngle <= 45 && orientationAngle > threshold) {
                      candidateRotation = -1;
                      candidateSince = Long.MIN_VALUE;
                      break filter;
                    }
                  }
                }
                if (candidateRotation != proposedRotation) {
                  candidateRotation = proposedRotation;
                  candidateSince = timestamp;
                }
              } else {
                candidateRotation = -1;
                candidateSince = Long.MIN_VALUE;
              }
            }
          }
        }
      }
      // Accept the proposed rotation once it has been stable for 40 ms and
      // no steep tilt, rising tilt or strong acceleration was seen recently.
      previousRotation = rotation;
      // A missing candidate sets rotation to -1 at once. A real candidate must have held for 40
      // ms, with no steep tilt in the last 500 ms, no rise in the last 300 ms and no strong
      // acceleration in the last 500 ms. Long.MIN_VALUE plus these delays does not overflow, so
      // unset times pass.
      if (candidateRotation < 0
          || (timestamp >= (candidateSince + 40000000L)
          && timestamp >= (steepSince + 500000000L)
          && timestamp >= (risingSince + 300000000L)
          && timestamp >= (accelerationSince + 500000000L))) {
        rotation = candidateRotation;
      }
      newRotation = rotation;
    }
    // never use unknown rotation as result
    if (newRotation != previousRotation && newRotation >= 0) {
      // orientation has changed
      forcedRotation = newRotation;
      final Handler handler = activity.uiHandler;
      if(handler != null) {
        handler.postDelayed(rotationTask, 0L);
      }
    }
  }

  /**
   * Sets the reference rotation for the boundary margin; -1 turns the margin off.
   */
  public final void setForcedRotation(final int value) {
    synchronized(lock){
      forcedRotation = value;
    }
  }
}
