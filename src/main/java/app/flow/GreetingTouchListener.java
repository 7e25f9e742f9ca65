/*
 * Turns a press on the greeting screen into a hold. DOWN starts a four-second GreetingTimer stored
 * on the activity, and UP cancels and clears it, so only a touch held the full four seconds opens
 * the Mgmt screen. Returning true consumes each event.
 */
package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.GreetingActivity;

public final class GreetingTouchListener implements View.OnTouchListener {
    public final GreetingActivity activity;

    public GreetingTouchListener(GreetingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.timeoutTimer  = new GreetingTimer(this);
                activity.timeoutTimer.start();
                break;
            // This assumes a DOWN came first, so timeoutTimer is not null.
            case MotionEvent.ACTION_UP:
                activity.timeoutTimer.cancel();
                activity.timeoutTimer = null;
                break;
        }
        return true;
    }
}
