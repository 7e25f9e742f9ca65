/*
 * Handles item taps in a choice dialog of the client activity: one item ends the process, the
 * other leaves for the Mgmt screen after closing any live gateway connection.
 */
package app.client.support;

import android.content.DialogInterface;
import android.content.Intent;

import com.taldalio.client.Mgmt;
import com.taldalio.client.NuboClientActivity;

public final class ExitDialogListener implements android.content.DialogInterface.OnClickListener {

    public final NuboClientActivity activity;

    public ExitDialogListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    // item 0 opens the management screen, item 1 closes the socket and exits
    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (i == 1) {
            try {
                activity.closeSocket();
            } catch (NullPointerException e) {
            } finally {
                // System.exit sits in finally, so the process ends even if closeSocket throws; a
                // NullPointerException is swallowed first.
                System.exit(0);
            }
        } else if (i == 0) {
            // Unlike item 1, the socket is closed here only when a channel exists and is not
            // already stopped.
            boolean flag = activity.channel != null && !activity.channel.stopped;
            if (flag) {
                activity.closeSocket();
            }
            Intent intent = new Intent(activity, Mgmt.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            activity.startActivity(intent);
        }
    }
}
