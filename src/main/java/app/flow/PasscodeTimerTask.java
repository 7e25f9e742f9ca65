package app.flow;

import com.taldalio.login.EnterPasscode;

import java.util.TimerTask;

/**
 * Timer callbacks run on a Timer thread, so the UI work is passed to runOnUiThread.
 */
public final class PasscodeTimerTask extends TimerTask {

    public final EnterPasscode passcode;

    public PasscodeTimerTask(EnterPasscode passcode) {
        super(); // Call the superclass (TimerTask) constructor
        this.passcode = passcode;
    }

    @Override
    public final void run() {
        // Post the hide logic to the UI thread
        passcode.runOnUiThread(new PasscodeHideTask(this));
    }
}
