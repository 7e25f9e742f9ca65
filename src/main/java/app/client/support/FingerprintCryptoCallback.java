/*
 * Reports the result of the dialog-less fingerprint path in the same way as
 * FingerprintAuthCallback. It stores status 0 for success or 2 for failure and error in
 * activity.fingerprintResult, and sends command 36 with the task's requestCode.
 */
package app.client.support;

import app.client.support2.ResultCallback;

public final class FingerprintCryptoCallback implements ResultCallback {

    public final FingerprintAuthenticateTask authRunnable;

    public FingerprintCryptoCallback(FingerprintAuthenticateTask authRunnable) {
        this.authRunnable = authRunnable;
    }

    @Override
    public final void onSuccess() {
        authRunnable.activity.fingerprintResult = 0;
        authRunnable.activity.connection.sendCmd((byte) 36, authRunnable.requestCode, 0);
    }

    @Override
    public final void onFailure() {
        // Failure sends the fixed status 2 with a fixed message, without reading the field back.
        authRunnable.activity.fingerprintResult = 2;
        authRunnable.activity.connection.sendCmd((byte) 36, authRunnable.requestCode, 2, "fingerPrint authenticate failed");
    }

    @Override
    public final void onError(String msg) {
        authRunnable.activity.fingerprintResult = 2;
        // A null msg appears as the text "null" in the message.
        String authFailedMsg = "fingerPrint authenticate failed, msg: " + msg;
        // The status sent comes from fingerprintResult, just set to 2.
        authRunnable.activity.connection.sendCmd((byte) 36, authRunnable.requestCode, authRunnable.activity.fingerprintResult, authFailedMsg);
    }
}
