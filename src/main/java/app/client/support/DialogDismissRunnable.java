/*
 * The host is cast to Dialog, so it must be a Dialog subclass, or run throws a ClassCastException
 * that nothing here catches.
 */
package app.client.support;

import android.app.Dialog;

import app.lorsatra.PopupWindowHost;
import com.taldalio.client.NuboClientActivity;

/**
 * Dismisses a dialog, then wakes threads waiting on windowGoneLock even when it was not showing.
 */
public final class DialogDismissRunnable implements Runnable {
    public final PopupWindowHost dialog;
    /**
     * Set true by the constructor, so a showing dialog goes through dismiss rather than hide.
     */
    public final boolean dismissAnimated;

    public DialogDismissRunnable(PopupWindowHost dialog) {
        this.dialog = dialog;
        this.dismissAnimated = true;
    }

    @Override
    public void run() {
        try {
            if (((Dialog) dialog).isShowing()) {
                if (dismissAnimated)
                    dialog.dismiss();
                else {
                    ((Dialog) dialog).hide();
                }
                synchronized (NuboClientActivity.windowGoneLock) {
                    NuboClientActivity.windowGoneLock.notifyAll();
                }
            } else {
                synchronized (NuboClientActivity.windowGoneLock) {
                    NuboClientActivity.windowGoneLock.notifyAll();
                }
            }
        } catch (IllegalArgumentException exception) {
            dialog.toString();
            synchronized (NuboClientActivity.windowGoneLock) {
                NuboClientActivity.windowGoneLock.notifyAll();
            }
        }
    }
}
