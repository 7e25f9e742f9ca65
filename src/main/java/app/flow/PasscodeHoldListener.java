/*
 * Turns a press-and-hold on a passcode-screen view into opening the management screen. A down
 * event starts a fresh MgmtCountdownTimer stored on the screen, and an up event cancels it, so the
 * screen opens only if the hold outlasts the timer.
 */
package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.EnterPasscode;

public final class PasscodeHoldListener implements View.OnTouchListener {

    public final EnterPasscode passcode;

    public PasscodeHoldListener(EnterPasscode passcode) {
        this.passcode = passcode;
    }

    // Override the onTouch method from View.OnTouchListener
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Start a new countdown timer instance when the user presses down
                passcode.countDownTimer = new MgmtCountdownTimer(this);
                passcode.countDownTimer.start();
                break;

            case MotionEvent.ACTION_UP:
                passcode.countDownTimer.cancel();
                passcode.countDownTimer = null;
                break;

            default:
                break;
        }
        // Returning true consumes every touch event, moves and cancels included, so the view keeps
        // receiving the gesture.
        return true;
    }
}
