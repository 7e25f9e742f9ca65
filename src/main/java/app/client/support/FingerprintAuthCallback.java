/*
 * Reports the outcome of the dialog-based fingerprint prompt started by
 * FingerprintAuthenticateTask. It stores a status in activity.fingerprintResult and sends command
 * 36 tagged with the task's requestCode. Success gives status 0; failure and error give status 2
 * with a text message.
 */
package app.client.support;

import app.client.support2.ResultCallback;

public final class FingerprintAuthCallback implements ResultCallback {

    public final FingerprintAuthenticateTask authRunnable;

    public FingerprintAuthCallback(FingerprintAuthenticateTask authRunnable){
        this.authRunnable = authRunnable;
    }
    @Override
    public final void onSuccess() {
        // The status is stored before the send, so the activity's field already matches what the
        // server is told.
        authRunnable.activity.fingerprintResult = 0;
        authRunnable.activity.connection.sendCmd((byte)36, authRunnable.requestCode, 0);
    }

    @Override
    public final void onFailure() {
        authRunnable.activity.fingerprintResult = 2;
        // The failure status is stored in fingerprintResult and sent with the request code so the
        // server can match the reply.
        authRunnable.activity.connection.sendCmd((byte)36, authRunnable.requestCode, 2, "fingerPrint authenticate failed");
    }

    @Override
    public final void onError(String msg) {
        authRunnable.activity.fingerprintResult = 2;
        // String concatenation turns a null msg into the text "null".
        String authFailedMsg = "fingerPrint authenticate failed, msg: " + msg;
        authRunnable.activity.connection.sendCmd((byte)36, authRunnable.requestCode, authRunnable.activity.fingerprintResult, authFailedMsg);
    }
}
