/*
 * Handles a successful location task from Google Play services: the result is cast to Location
 * and, when present, logged and passed to activity.sendLocation.
 */
package app.client.support;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

public final class LocationSuccessListener implements OnSuccessListener {

    public final NuboClientActivity activity;

    public LocationSuccessListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object obj) {
        Location location = (Location) obj;
        // A successful task can still carry a null result; nothing is sent then.
        if (location != null) {
            Log.e("nubo.NuboClientActivity", "location: " + location.toString());
            activity.sendLocation(location);
        }
    }
}
