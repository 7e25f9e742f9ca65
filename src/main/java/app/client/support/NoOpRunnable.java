/*
 * Runnable that does nothing; the long constructor argument is ignored.
 */
package app.client.support;

public final class NoOpRunnable implements Runnable {

    public NoOpRunnable(long l) {}

    @Override
    public final void run() {
    }
}
