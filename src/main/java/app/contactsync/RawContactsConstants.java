package app.contactsync;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

public abstract class RawContactsConstants {
    /**
     * URI of the raw contacts table
     */
    public static final Uri contentUri = RawContacts.CONTENT_URI;

    /**
     * URI for changes to raw contact provider
     */
    public static final Uri syncAdapterUri = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();

    /**
     * Raw contact projection fields
     */
    public static final String[] projection = new String[]{
            RawContacts._ID,
            RawContacts.CONTACT_ID,
            RawContacts.DELETED,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
            RawContacts.SOURCE_ID,
            RawContacts.VERSION,
            RawContacts.DIRTY,
            RawContacts.SYNC2,
            RawContacts.SYNC4
    };
}
