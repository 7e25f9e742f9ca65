package app.flow;

import android.content.DialogInterface;

/**
 * Button listener that only closes the dialog it belongs to.
 */
public final class DismissDialogListener2 implements DialogInterface.OnClickListener {

    // Override the onClick method from DialogInterface.OnClickListener
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Simply dismiss the dialog regardless of which button was clicked
        dialogInterface.dismiss();
    }
}
