/*
 * Dismisses the given ClientPopupWindow when run, so the dismissal can be queued as a Runnable.
 */
package app.client.support;

import app.lorsatra.ClientPopupWindow;

public final class CloseWindowTask implements Runnable {
    public final ClientPopupWindow dialog;
    public CloseWindowTask(ClientPopupWindow dialog){
        this.dialog = dialog;
    }
    @Override
    public final void run() {
        dialog.dismiss();
    }

}
