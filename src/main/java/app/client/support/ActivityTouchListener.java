/*
 * Closes the activity's overlay when a touch lands outside the watched window and marks
 * notifications as cleared; every other touch is left unhandled.
 */
package app.client.support;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.client.NuboClientActivity;

public final class ActivityTouchListener implements View.OnTouchListener {

    public final NuboClientActivity activity;

    public ActivityTouchListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent evt) {
        // Returning true consumes the outside touch, while false lets other events reach the
        // view's normal handling.
        if (evt.getAction() == MotionEvent.ACTION_OUTSIDE) {
            activity.removeOverlayView();
            activity.notificationsCleared = true;
            return true;
        } else return false;
    }

}
