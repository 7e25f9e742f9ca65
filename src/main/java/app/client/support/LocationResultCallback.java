/*
 * Fused-location callback that logs each result and passes its most recent location to
 * sendLocation, the same method the platform LocationListener feeds, so both sources end in one
 * path.
 */
package app.client.support;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class LocationResultCallback extends LocationCallback {

    public final NuboClientActivity activity;

    public LocationResultCallback(NuboClientActivity activity){
        this.activity = activity;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.d("nubo.NuboClientActivity", "onLocationChanged");
        activity.sendLocation(locationResult.getLastLocation());
    }
}
