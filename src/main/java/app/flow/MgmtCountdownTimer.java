package app.flow;

import android.os.CountDownTimer;

import com.taldalio.client.Mgmt;

import app.client.support2.GeneralUtils;

/**
 * Fires once after 4 seconds of uninterrupted hold; ticks do nothing.
 */
public final class MgmtCountdownTimer extends CountDownTimer {

    /**
     * Cancelled by PasscodeHoldListener on release, so a shorter press opens nothing.
     */
    public final PasscodeHoldListener touchListener;

    // Constructor
    public MgmtCountdownTimer(PasscodeHoldListener touchListener) {
        // Call the superclass constructor with 4000ms timer and 1000ms interval
        super(4000L, 1000L);
        this.touchListener = touchListener;
    }

    // Override the onTick method from CountDownTimer
    @Override
    public final void onTick(long millisUntilFinished) {
    }

    // Override the onFinish method from CountDownTimer
    @Override
    public final void onFinish() {
        // Open the Mgmt screen from the passcode screen
        GeneralUtils.openScreen(touchListener.passcode, Mgmt.class);
    }
}
