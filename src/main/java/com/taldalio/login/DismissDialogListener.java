/*
 * Negative-button handler for the density dialog; closing it leaves the preference at its old
 * value.
 */
package com.taldalio.login;

import android.content.DialogInterface;

/**
 * Dismisses the confirmation dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
