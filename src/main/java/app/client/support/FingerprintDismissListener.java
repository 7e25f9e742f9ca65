/*
 * Runs when the fingerprint dialog is dismissed. It cancels the pending authentication held in the
 * shared holder array and, if the shared flag is still true, reports status 3 through command 36.
 */
package app.client.support;

import android.content.DialogInterface;

import app.client.support2.FingerprintAuthHandler;
import com.taldalio.client.NuboClientActivity;

public final class FingerprintDismissListener implements DialogInterface.OnDismissListener {

    public final NuboClientActivity activity;
    public final FingerprintAuthHandler[] dialogHolder;
    public final boolean[] dismissedFlag;
    public final int requestCode;

    public FingerprintDismissListener(NuboClientActivity activity, FingerprintAuthHandler[] dialogHolder, boolean[] dismissedFlag, int requestCode) {
        this.activity = activity;
        this.dialogHolder = dialogHolder;
        this.dismissedFlag = dismissedFlag;
        this.requestCode = requestCode;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The length check guards against an empty holder array, and a null entry means there is
        // nothing to cancel.
        if (this.dialogHolder.length > 0) {
            FingerprintAuthHandler helper = this.dialogHolder[0];
            if (helper != null) {
                helper.cancelAuthentication();
                // Clearing the entry makes a repeated dismissal skip the cancel.
                this.dialogHolder[0] = null;
            }
        }

        // Status 3 is stored in fingerprintResult before it is sent, which matches the order used
        // by the other reporting callbacks.
        if (this.dismissedFlag[0]) {
            activity.fingerprintResult = 3;
            activity.connection.sendCmd((byte) 36, this.requestCode, 3);
        }

    }
}
