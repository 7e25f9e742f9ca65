/*
 * Delayed task that reports onFailure to the owning FingerprintAuthHandler's callback. It is
 * posted 1600 ms after an authentication error is shown in UI mode.
 */
package app.client.support2;

public final class ErrorDismissRunnable implements Runnable {
    public final FingerprintAuthHandler owner;

    public ErrorDismissRunnable( FingerprintAuthHandler fah ) {
        owner = fah;
    }

    @Override
    public void run() {
        owner.callback.onFailure();
    }
}
