/*
 * Dexter callback for the location permission. Grant and denial both clear
 * locationPermissionRequested; grant then starts the player location listener, and denial only
 * logs an error.
 */
package app.client.support;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class LocationPermissionListener implements PermissionListener {

    public final NuboClientActivity activity;

    public LocationPermissionListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // The flag is cleared before the listener starts, so it is already false while
        // startPlayerLocationListener runs.
        activity.locationPermissionRequested = false;
        activity.startPlayerLocationListener();
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        Log.e("nubo.NuboClientActivity", "Cannot start locaion listener. Location permission not seet for player");
        activity.locationPermissionRequested = false;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        Log.e("nubo.NuboClientActivity", "onPermissionRationaleShouldBeShown");
        // Continues at once without showing any rationale, so the request proceeds to the system
        // prompt and then to the grant or denial callback above.
        token.continuePermissionRequest();
    }
}
