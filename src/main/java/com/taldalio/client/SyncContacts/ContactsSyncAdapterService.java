/*
 * Bound service that hands out the sync adapter binder of a shared StackManager and, when contacts
 * read permission is granted, registers a single ContactsObserver on the contacts provider. Both
 * objects are static and are created lazily under syncLock in onCreate. onBind therefore relies on
 * onCreate having run first, which the Android service lifecycle ensures.
 */
package com.taldalio.client.SyncContacts;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.taldalio.util.Log;

import app.contactsync.ContactsObserver;
import app.contactsync.StackManager;

public class ContactsSyncAdapterService
  extends Service
{
  public static StackManager syncAdapter;
  public static final Object syncLock = new Object();
  /** One per process: the service is created again for each sync, and contacts stay watched in between. */
  private static ContactsObserver contactChangeObserver;

  public IBinder onBind(Intent intent)
  {
    IBinder ret = null;
    ret = syncAdapter.getSyncAdapterBinder();
    return ret;
  }

  public void onCreate() {
    super.onCreate();
    Log.i("nubo.SyncAdapterService", "ContactsSyncAdapterService created");
    synchronized (syncLock) {
      // Only the first creation in the process broadcasts the created action; later instances
      // reuse the adapter silently.
      if (syncAdapter == null) {
        syncAdapter = new StackManager(getApplicationContext());
        sendBroadcast(new Intent("ContactManager.intent.action.CONTACTS_SYNCIMPL_CREATED"));
      }
    }

    int permission = checkCallingOrSelfPermission("android.permission.READ_CONTACTS");
    // Without contacts permission no observer is registered.
    if (permission == PackageManager.PERMISSION_GRANTED)
    {
      synchronized (syncLock) {
        // The observer also watches descendant URIs (true). Nothing in onDestroy unregisters it,
        // so watching outlives each service instance.
        if (contactChangeObserver == null) {
          contactChangeObserver = new ContactsObserver(getApplicationContext());
          getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactChangeObserver);
        }
      }
    }
  }

  public void onDestroy()
  {
    super.onDestroy();
    Log.i("nubo.SyncAdapterService", "ContactsSyncAdapterService destroyed");
  }
}
