/*
 * Timer job scheduled by ContactsObserver; on the timer's thread it rebuilds the sync account's
 * raw contacts and then calls AccountSync.triggerRefresh.
 */
package app.contactsync;

import com.taldalio.util.Log;

import java.util.TimerTask;

public final class ContactsSyncTask extends TimerTask {

    public final ContactsObserver observer;

    public ContactsSyncTask(ContactsObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        Log.i("acme.SyncAdapterService", "run readContacts");
        ContactManager.prepareAllContacts(observer.context);
        AccountSync.triggerRefresh();
    }
}
