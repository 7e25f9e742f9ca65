/*
 * Debounces contact provider changes: each change restarts a one-minute timer, and only when that
 * timer fires does a ContactsSyncTask rebuild the sync contacts.
 */
package app.contactsync;

import android.content.Context;
import android.database.ContentObserver;

import com.taldalio.util.Log;

import java.util.Timer;

public final class ContactsObserver extends ContentObserver {

    public final Context context;
    public Timer timer = null;

    public ContactsObserver(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Cancelling the previous Timer drops its pending task, so a burst of changes gives one
        // run 60 seconds after the last change.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new ContactsSyncTask(this),60 * 1000L);

        Log.d("acme.SyncAdapterService", "A change has happened");
    }

}
