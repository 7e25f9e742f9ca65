/*
 * Click listener that dismisses its given dialog on any click, with the same code as
 * DismissDialogListener.
 */
package app.flow;

import android.app.Dialog;
import android.view.View;

public final class DismissForgotDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissForgotDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
