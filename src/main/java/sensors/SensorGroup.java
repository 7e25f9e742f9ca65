package sensors;

import java.util.HashMap;

/**
 * An object that represents a sensor group that has the same id.
 */
public final class SensorGroup {
  public int groupId;
  /**
   * Maps request id to its SensorEventForwarder.
   */
  public final HashMap listeners = new HashMap();
}
