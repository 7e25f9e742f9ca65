/*
 * Forwards each location update to the activity's sendLocation. Provider enable, disable and
 * status callbacks are left empty, so those events change nothing here.
 */
package app.client.support;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.taldalio.client.NuboClientActivity;

public final class LocationChangeListener implements LocationListener {

    public final NuboClientActivity activity;

    public LocationChangeListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is passed straight through, with no filtering on accuracy or age.
        activity.sendLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
