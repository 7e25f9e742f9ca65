/*
 * UI-thread step posted by PasscodeTimerTask; it reaches the passcode screen through that task's
 * field.
 */
package app.flow;

public final class PasscodeHideTask implements Runnable {

    public final PasscodeTimerTask task;

    public PasscodeHideTask(PasscodeTimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Call passcode.updateVoiceCall(false) on the EnterPasscode instance
        task.passcode.updateVoiceCall(false);
    }
}
