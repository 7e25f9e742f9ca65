/*
 * Shows a cancelable, untitled dialog with a transparent background, built from the session_closed
 * layout, with the given message placed in its sessionClosedMsg text view. It works on the static
 * NuboClientActivity.instance, which must be set when this runs, and sets that activity's
 * errorCount to 3 before showing.
 */
package app.client.support;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;

public final class SessionClosedDialogTask implements Runnable {

    public final String message;

    public SessionClosedDialogTask(String str) {
        message = str;
    }


    @Override
    public final void run() {
        NuboClientActivity.instance.errorCount = 3;
        final Dialog dialog = new Dialog(NuboClientActivity.instance);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = NuboClientActivity.instance.getLayoutInflater();
        View mErrorDialogView = inflater.inflate(R.layout.session_closed, null);
        dialog.setContentView(mErrorDialogView);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        TextView description = (TextView) mErrorDialogView.findViewById(R.id.sessionClosedMsg);
        description.setText(message);
        dialog.show();
    }
}
