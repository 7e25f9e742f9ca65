/*
 * How FingerprintAuthHandler reports a scan's outcome: success, an error with the system's
 * message, or a failure after a shown error.
 */
package app.client.support2;

public interface ResultCallback {
    void onSuccess();

    void onError(String errString);

    void onFailure();
}
