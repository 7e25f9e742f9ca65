/*
 * Fixes the columns read from the aggregate contacts table; ContactRecord's constructor reads them
 * by position, 0 to 3, in this order.
 */
package app.contactsync;

import android.net.Uri;
import android.provider.ContactsContract;

public abstract class ContactsQuery {

    public static final String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.CONTACT_STATUS,
            ContactsContract.Contacts.CONTACT_STATUS_TIMESTAMP
    };

    public static final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
}
