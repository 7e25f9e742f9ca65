package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.GreetingActivity;

/**
 * Holding the screen for four seconds opens Mgmt; lifting the finger earlier cancels the timer.
 */
public final class GreetingTouchListener implements View.OnTouchListener {
    public final GreetingActivity activity;

    public GreetingTouchListener(GreetingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // 0 is ACTION_DOWN.
            case 0:
                activity.timeoutTimer  = new GreetingTimer(this);
                activity.timeoutTimer.start();
                break;
            // 1 is ACTION_UP. This assumes a DOWN came first, so timeoutTimer is not null.
            case 1:
                activity.timeoutTimer.cancel();
                activity.timeoutTimer = null;
                break;
        }
        // Returning true consumes the touch, so the UP event also arrives.
        return true;
    }
}
