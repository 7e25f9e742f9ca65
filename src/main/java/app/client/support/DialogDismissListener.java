/*
 * Click listener that opens the system security settings screen through the SECURITY_SETTINGS
 * intent action, then dismisses the dialog it holds.
 */
package app.client.support;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class DialogDismissListener implements android.view.View.OnClickListener {

    /** Dialog Dismiss Behavior ************/
    public final Context context;
    public final Dialog dialog;

    public DialogDismissListener(Context context, Dialog dialog){
        this.context = context;
        this.dialog =dialog;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
        context.startActivity(intent);
        // The dismissal comes after startActivity, so if starting the activity throws, the dialog
        // stays open.
        dialog.dismiss();
    }


}
