/*
 * Permission callback that, once access is granted, starts one of two capture flows on the manager
 * with the stored activity: video when reopen is true, a still image otherwise. Denial is only
 * logged, and a rationale request continues the permission request without showing anything of its
 * own.
 */
package camera;

import android.app.Activity;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.util.Log;

public final class CameraPermissionListener implements PermissionListener {
    private static final String TAG = "nubo.CameraManager";

    public final CameraManager manager;
    /**
     * Fixed at construction, so each listener instance always starts the same flow.
     */
    public final boolean reopen;
    public final Activity activity;

    public CameraPermissionListener(CameraManager cameraClient, boolean reopen, Activity activity) {
        manager = cameraClient;
        this.reopen = reopen;
        this.activity = activity;
    }

    @Override public final void onPermissionGranted(PermissionGrantedResponse response) {
        if (reopen) {
            manager.sendVideoIntent(activity);
        } else {
            manager.sendImageCaptureIntent(activity);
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
