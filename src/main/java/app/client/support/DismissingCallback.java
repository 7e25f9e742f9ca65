/*
 * Wraps a FingerprintAuthCallback as a ResultCallback. Each outcome first clears flags[0] and then
 * forwards to the wrapped callback; only success also dismisses the dialog, and only if it is
 * showing. flags is a one-element array shared with the creator, so the creator sees the cleared
 * value.
 */
package app.client.support;

import app.client.support2.ResultCallback;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DismissingCallback implements ResultCallback {
    public final boolean[] flags;
    public final ResultCallback callback;
    public final MaterialDialog dialog;

    public DismissingCallback(boolean[] flags, FingerprintAuthCallback callback, MaterialDialog dialog) {
        this.flags = flags;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onSuccess() {
        flags[0] = false;
        callback.onSuccess();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public final void onFailure() {
        flags[0] = false;
        callback.onFailure();
    }

    @Override
    public final void onError(String errorMsg) {
        flags[0] = false;
        callback.onError(errorMsg);
    }
}
