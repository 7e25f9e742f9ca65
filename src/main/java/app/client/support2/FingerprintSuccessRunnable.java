/*
 * Delayed task that calls the owner's onSuccess. It is posted 1300 ms after the success message
 * appears in UI mode.
 */
package app.client.support2;

public final class FingerprintSuccessRunnable implements Runnable {
    public final FingerprintAuthHandler owner;

    public FingerprintSuccessRunnable(FingerprintAuthHandler fah) {
        owner = fah;
    }

    @Override
    public void run() {
        owner.callback.onSuccess();
    }
}
