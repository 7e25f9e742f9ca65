/*
 * Dialog dismiss listener that does nothing, for places that need a non-null OnDismissListener.
 */
package app.client.support;

import android.content.DialogInterface;

public final class NoOpDismissListener implements android.content.DialogInterface.OnDismissListener {

    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
    }
}
