/*
 * Broadcast receiver that on every broadcast copies the static
 * ContactsSyncAdapterService.syncAdapter into the activity and, when it is non-null, starts an
 * upload sync through performUplContactsSync; the intent is not read.
 */
package app.client.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.client.SyncContacts.ContactsSyncAdapterService;

public final class ContactsSyncReceiver extends BroadcastReceiver {
    public final NuboClientActivity activity;

    public ContactsSyncReceiver(NuboClientActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.syncAdapter = ContactsSyncAdapterService.syncAdapter;
        if (activity.syncAdapter != null) {
            activity.performUplContactsSync(1, -1000L, true);
        }
    }
}
