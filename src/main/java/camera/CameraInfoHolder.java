/*
 * Pairs a freshly allocated Camera.CameraInfo with a mutable name.
 */
package camera;

import android.hardware.Camera;

public final class CameraInfoHolder {
  public final Camera.CameraInfo info;
  public String name;

  public CameraInfoHolder() {
    info = new Camera.CameraInfo();
  }
}
