/*
 * On each broadcast, marks the activity's adapter dirty and reads the action, title, text and
 * package extras. It passes them to readNotification only when they come from a package other than
 * the current process's package, or when no process id is known.
 */
package app.client.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

public final class NotificationReceiver extends BroadcastReceiver {

    public final NuboClientActivity activity;

    public NotificationReceiver(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.adapterDirty = true;
        String notifyAction = intent.getStringExtra("notifyAction");
        // The title's extra key is the text of a string resource, not a literal, so senders must
        // use that same text as the key.
        String notifyTitle = intent.getStringExtra(activity.getResources().getString(R.string.notification_title_offline));
        String notifyText = intent.getStringExtra("notifyText");
        String notifyPackageName = intent.getStringExtra("notifyPackageName");

        int processId = activity.currentProcessId();

        // Trace: with current package com.a, a notice from com.b is read; if both are
        // com.android.email, the count is reset; if both are another package, or no package is
        // mapped, the notice is dropped.
        if (processId != -1) {
            String pkg = activity.packageNames.get(processId);
            if (pkg != null && !pkg.equals(notifyPackageName))
                activity.readNotification(notifyAction, notifyTitle, notifyText, notifyPackageName, context);
            else if (pkg != null && pkg.equals("com.android.email"))
                activity.settings.notificationCount = 0;
        } else {
            // Without a current process id, the notification is always read.
            Log.e("nubo.NuboClientActivity", "mNotificationReceiver::ERROR!!!!!! pid = -1");
            activity.readNotification(notifyAction, notifyTitle, notifyText, notifyPackageName, context);
        }
    }
}
