package app.flow;

import com.taldalio.login.OTPForm;

/**
 * One countdown step; it stops when pendingRetry is cleared and otherwise re-posts
 * form.toggleCountDownClock every second.
 */
public final class OtpCountdownTick implements Runnable {

    public final OTPForm form;

    public OtpCountdownTick(OTPForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        if (!form.pendingRetry) {
            return;
        }

        // Calculate remaining time: timeoutSeconds - (currentTime - timestamp) / 1000L
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - form.mStartTime;
        // Integer division truncates, e.g. timeout 30 with 2500 ms elapsed gives 30 - 2 = 28.
        long remainingTime = (form.timeToLiveSec - (elapsedTime / 1000L));

        if (remainingTime > 0) {
            form.updateCountDownClockView((int) remainingTime);

            // Re-post the runnable to run again after 1000ms delay
            form.checkHandler.postDelayed(form.toggleCountDownClock, 1000L);
        } else {
            // Time has expired
            form.countDownClock.setText("");
            // Cleared before the dialog opens so a pending tick does nothing further.
            form.pendingRetry = false;

            OTPForm.showSecurityDialog(form);
        }
    }
}
