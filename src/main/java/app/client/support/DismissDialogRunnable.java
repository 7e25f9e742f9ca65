/*
 * Dismisses the held ClientPopupWindow when run; the window passed to the constructor must not be
 * null.
 */
package app.client.support;

import app.lorsatra.ClientPopupWindow;

public final class DismissDialogRunnable implements Runnable {

    public final ClientPopupWindow dialog;

    public DismissDialogRunnable(ClientPopupWindow dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
