/*
 * Per-camera record tying an open Camera to its owning process, platform camera id and hash; the
 * final fields are fixed, the rest is mutable state.
 */
package camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public final class CameraHolder {
    public final Camera camera;
    public final int process;
    public final int cameraId;

    public boolean started = false;
    /**
     * Degrees applied to each preview JPEG before sending; 0 skips rotation.
     */
    public int rotation = 0;
    public boolean ready = false;
    public final int cameraHash;
    public SurfaceTexture surfaceTexture;
    public int[] buffer;

    public CameraHolder(int process, Camera camera, int cameraId, int cameraHash) {
        this.process = process;
        this.camera = camera;
        this.cameraId = cameraId;
        this.cameraHash = cameraHash;
    }
}
