/*
 * Permission callback that opens the requested camera once access is granted and stores it in the
 * manager's camera table under its hash. The open and the insert both run while holding the
 * manager's monitor, so other code synchronizing on the manager sees either no entry or a complete
 * holder. Denial only logs, and a rationale request continues the permission request instead of
 * stopping it.
 */
package camera;

import android.hardware.Camera;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.util.Log;

public final class CameraOpenListener implements PermissionListener {
    private static final String TAG = "nubo.CameraManager";

    public final CameraManager manager;

    public final int cameraId;
    public final int cameraHash;
    public final int processId;

    public CameraOpenListener(CameraManager cameraClient, int cameraId, int cameraHash, int processId) {
        manager = cameraClient;
        this.cameraId = cameraId;
        this.cameraHash = cameraHash;
        this.processId = processId;
    }

    @Override public final void onPermissionGranted(PermissionGrantedResponse response) {
        try {
            synchronized (manager) {
                Log.e(TAG, "Camera.open: " + cameraId);
                // Camera.open throws if the camera cannot be connected; that reaches the outer
                // catch, is logged with hash and id, and nothing is stored.
                Camera camera = Camera.open(cameraId);
                if (camera == null) {
                    Log.e(TAG, "Cannot create camera instance");
                    return;
                }
                // put replaces any holder already stored under this hash.
                manager.cameras.put(cameraHash, new CameraHolder(processId, camera, cameraId, cameraHash));
                Log.e(TAG, "createNewCamera. added! cameraHash: "
                        + cameraHash);
            }
        } catch (Exception e) {
            Log.e(TAG, "createNewCamera Error. cameraHash: "
                    + cameraHash + ", cameraId: " + cameraId, e);
        }
    }

    @Override public final void onPermissionDenied(PermissionDeniedResponse response) {
        Log.e(TAG, "onPermissionDenied");
    }

    @Override public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        Log.e(TAG, "onPermissionRationaleShouldBeShown");
        token.continuePermissionRequest();
    }

}
