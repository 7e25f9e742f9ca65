/*
 * Receives the outcome of a Dexter single-permission request for location. Both the denied and the
 * granted path reset activity.locationPermissionRequested to false; a grant then calls
 * sendCurrentLocation, while a denial only logs. When a rationale is due, no explanation is shown
 * and the request is continued at once.
 */
package app.client.support;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class LocationPermissionListener2 implements PermissionListener {
    public final NuboClientActivity activity;

    public LocationPermissionListener2(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionDenied(PermissionDeniedResponse permissiondeniedresponse) {
        Log.e("nubo.NuboClientActivity", "Cannot sendCurrentLocation. Location permission not seet for player");
        activity.locationPermissionRequested = false;
    }

    @Override
    public final void onPermissionGranted(PermissionGrantedResponse permissiongrantedresponse) {
        activity.locationPermissionRequested = false;
        // The flag is already false by the time sendCurrentLocation runs.
        activity.sendCurrentLocation();
    }

    @Override
    public final void onPermissionRationaleShouldBeShown(PermissionRequest permissionrequest, PermissionToken permissiontoken) {
        Log.e("nubo.NuboClientActivity", "onPermissionRationaleShouldBeShown" );
        // Continues the request without showing any rationale to the user.
        permissiontoken.continuePermissionRequest();
    }
}
