/*
 * Keeps a set of raw contacts under the sync account in step with the device's other contacts and
 * packs them for transfer. prepareAllContacts walks every aggregate contact and lets ContactRecord
 * queue provider operations, stamping changes with the version that getSyncVersion reads.
 * getRawBlock serializes linked raw contacts whose profile row carries a SYNC4 newer than a given
 * mark. deleteRawContactsAndSetMark purges raw contacts the provider flagged deleted and stores
 * the new mark next to the version. Both values share one sync-state blob per account: version
 * first, then mark, as two longs.
 */
package app.contactsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ContactManager {

    /**
     * Serializes prepareAllContacts runs, which can come from successive timer threads.
     */
    public static final Object lock = new Object();

    /**
     * Mime types whose data rows getRawBlock copies along with a linked raw contact; the trailing
     * numbers are list indices.
     */
    public static final List profileMimeTypes = Arrays.asList(
            "vnd.android.cursor.item/email_v2",                     // 0
            "vnd.android.cursor.item/name",                         // 1
            "vnd.android.cursor.item/nickname",                     // 2
            "vnd.android.cursor.item/note",                         // 3
            "vnd.android.cursor.item/phone_v2",                     // 4
            "vnd.android.cursor.item/website",                      // 5
            "vnd.android.cursor.item/organization",                 // 6
            "vnd.android.cursor.item/photo",                        // 7
            "vnd.android.cursor.item/vnd.com.msi.profile",          // 8
            "vnd.com.google.cursor.item/contact_user_defined_field" // 9
    );

    /**
     * Returns the first long of the account's sync-state blob, or 1 when there is not exactly one
     * sync account, there is no blob, or the first read fails.
     */
    public static long getSyncVersion(Context context) {

        long ver = 1L;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.taldalio.login.auth");
        // Zero or several accounts of this type leave no single sync-state row to read.
        if (accounts.length != 1) {
            Log.e("acme.ContactManager", "getSyncVersion: invalid count of acme accounts: " + accounts.length);
            return ver;
        }

        Account acc = accounts[0];
        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(ContactsContract.SyncState.CONTENT_URI);
        try {
            byte[] data = ContactsContract.SyncState.get(cpc, acc);
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    // Reads big-endian longs. A blob shorter than 8 bytes keeps the default 1; one
                    // of 8 to 15 bytes still returns the version before the second read fails.
                    ver = dis.readLong();
                    long sync_mark = dis.readLong();
                    Log.e("acme.ContactManager", "getSyncVersion: version: " + ver + ", mark: " + sync_mark);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // The client is released on every path after it is acquired, including after a
            // RemoteException.
            if (cpc != null)
                cpc.release();
        }
        return ver;
    }

    /**
     * Permanently removes the sync account's raw contacts flagged deleted=1, then rewrites the
     * sync-state blob, keeping the stored version and replacing the mark with sync_mark.
     */
    public static void deleteRawContactsAndSetMark(Context context, long sync_mark) {

        ContentResolver cr = context.getContentResolver();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // delete 'deleted' raw contacts and update sync mark
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        String selection = "account_type=\"com.taldalio.login.auth\" AND deleted=1";
        // Columns are read by position in RawContactsConstants.projection order; their values only
        // feed the log line.
        Cursor c = cr.query(rawContactUri, RawContactsConstants.projection, selection, null, null);

        try {
            while (c.moveToNext()) {
                ArrayList<DataRow> dataRowProfiles = new ArrayList<>();
                ArrayList<DataRow> dataRowNonProfiles = new ArrayList<>();
                long rcId = c.getLong(0);
                long contactId = c.getLong(1);
                int deleted = c.getInt(2);
                String accountName = c.getString(3);
                String accountType = c.getString(4);
                String sourceId = c.getString(5);
                int version = c.getInt(6);
                int dirty = c.getInt(7);
                String sync2 = c.getString(8);
                String sync4 = c.getString(9);

                String s = "{_id:" + rcId + ", contact_id:" + contactId + ", deleted:" + deleted + ", account_type:" + accountType + ", source_id:" + sourceId + ", version:" + version
                        + ", dirty:" + dirty + ", sync2:" + sync2 + ", sync4:" + sync4 + "}";
                Log.i("acme.ContactManager", "rawcontact to delete: " + s);

                // The delete goes through the caller_is_syncadapter URI, so the provider removes
                // the row instead of only setting its deleted flag again; the account type in the
                // selection keeps other accounts untouched.
                ops.add(ContentProviderOperation.newDelete(rawContactUri).withSelection("account_type=\"com.taldalio.login.auth\" AND _id=?", new String[]{String.valueOf(rcId)}).build());
                // Flushes once the list passes 100 operations, that is at 101, so no single
                // applyBatch grows without bound; a failed batch is only logged.
                if (ops.size() > 100) {
                    try {
                        cr.applyBatch("com.android.contacts", ops);
                        ops = new ArrayList<>();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        try {
            // Applies the remainder, which can be empty, for example after exactly 101 deletions.
            cr.applyBatch("com.android.contacts", ops);
        } catch (RemoteException e) {
            Log.e("acme.ContactManager", "notifySyncComplited RemoteException: " + e);
        } catch (OperationApplicationException e) {
            Log.e("acme.ContactManager", "notifySyncComplited OperationApplicationException: " + e);
        }

        // The mark is written only when exactly one sync account exists; the deletions above
        // happen regardless.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.taldalio.login.auth");
        if (accounts.length != 1) {
            Log.e("acme.ContactManager", "updateSyncMark: invalid count of acme accounts: " + accounts.length);
            return;
        }

        Account acc = accounts[0];
        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(ContactsContract.SyncState.CONTENT_URI);

        // With no stored blob the version written back is 0, not the 1 that getSyncVersion
        // reports.
        long sync_ver = 0;
        byte[] data = null;
        try {
            data = ContactsContract.SyncState.get(cpc, acc);
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    sync_ver = dis.readLong();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Writes the version and then the mark as two big-endian longs, the layout getSyncVersion
        // reads; version 3 with mark 9 gives a 16-byte blob.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(sync_ver);
            dos.writeLong(sync_mark);
            data = baos.toByteArray();
            Log.i("acme.ContactManager", "updateSyncMark: ver: " + sync_ver + ", mark: " + sync_mark);
        } catch (IOException e) {
            e.printStackTrace();
            // The client must still be released on this early return.
            if (cpc != null)
                cpc.release();
            return;
        }

        try {
            ContactsContract.SyncState.set(cpc, acc, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (cpc != null)
                cpc.release();
        }
    }

    /**
     * Builds the transfer block: an int count of raw contacts, then for each one its own bytes, an
     * int count of data rows and each row's bytes. With nothing to send, the block is just a
     * four-byte count.
     */
    public static byte[] getRawBlock(Context context, long sync_mark) {
        Log.i("acme.ContactManager", "getRawBlock syncMark " + sync_mark);

        String selection;
        Cursor c;
        ContentResolver cr = context.getContentResolver();

        // select all raw contacts of the sync account
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        selection = "account_type=\"com.taldalio.login.auth\"";
        c = cr.query(rawContactUri, RawContactsConstants.projection, selection, null, null);

        ArrayList<RawContact> rawContactList = new ArrayList<>();

        while (c.moveToNext()) {
            RawContact rc = new RawContact(c);
            // A state-0 raw contact is not sent itself; it only leads, through its profile rows,
            // to the raw contacts those rows reference.
            if (rc.state == 0) {
                String[] args = {Long.toString(rc.id), "vnd.android.cursor.item/vnd.com.msi.profile"};
                Cursor profilesCursor = cr.query(DataQuery.contentUri, DataQuery.projection, "raw_contact_id=? AND mimetype=?", args, null);
                while (profilesCursor.moveToNext()) {
                    DataRow dr = new DataRow(profilesCursor);
                    if (dr.mimeType.equals("vnd.android.cursor.item/vnd.com.msi.profile")) {
                        // Only profile rows whose SYNC4 is a decimal string greater than sync_mark
                        // pass; mark 5 sends rows stamped 6 but not 5. A non-string SYNC4 makes
                        // getString return null and parseLong throw.
                        if (Long.parseLong(dr.dataSync4.getString()) > sync_mark) {
                            rc.dataRows.add(dr);
                            // The row's raw-contact reference selects the linked raw contact. That
                            // contact is sent with the profile row first, then with its own data
                            // rows whose mime type is in profileMimeTypes.
                            args = new String[] { dr.rawContactRef.getString()};
                            Cursor rawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, RawContactsConstants.projection, ContactsContract.RawContacts._ID + "=?", args, null);
                            while (rawContactCursor.moveToNext()) {
                                RawContact nuboRawContact = new RawContact(rawContactCursor);
                                rawContactList.add(nuboRawContact);
                                nuboRawContact.dataRows.add(dr);
                                args = new String[]{Long.toString(nuboRawContact.id)};
                                Cursor nuboDataCursor = cr.query(DataQuery.contentUri, DataQuery.projection, "raw_contact_id=?", args, null);
                                while (nuboDataCursor.moveToNext()) {
                                    DataRow nuboDataRow = new DataRow(nuboDataCursor);
                                    if(profileMimeTypes.indexOf(nuboDataRow.mimeType) >= 0) {
                                        nuboRawContact.dataRows.add(nuboDataRow);
                                    }
                                }
                                nuboDataCursor.close();
                            }
                            rawContactCursor.close();
                        }
                    }
                }
                profilesCursor.close();
            } else {
                // Raw contacts in any other state are sent as the RawContact constructor built
                // them.
                rawContactList.add(rc);
            }
        }
        c.close();


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            Log.i("acme.ContactManager", "getRawBlock send " + rawContactList.size() + " rawcontacts");
            // DataOutputStream writes counts as big-endian ints, so the reader must use the same
            // order and widths.
            dos.writeInt(rawContactList.size());
            for (RawContact rc : rawContactList) {
                byte[] bytes = rc.toBytes();
                dos.write(bytes, 0, bytes.length);
                dos.writeInt(rc.dataRows.size());
                for (DataRow dr : rc.dataRows) {
                    byte[] dataRowBytes = dr.toBytes();
                    dos.write(dataRowBytes, 0, dataRowBytes.length);
                }
            }
        } catch (IOException e) {
            // On a write error the bytes written so far are still returned, so the block can be
            // cut short.
            Log.e("acme.ContactManager", "getRawBlock IOException e: " + e);
        }

        return baos.toByteArray();
    }

    /**
     * Rebuilds the sync raw contacts for every aggregate contact and stamps changed rows with the
     * current sync version. It runs under lock, so two runs never mix their operations.
     */
    public static void prepareAllContacts(Context context) {
        Log.i("acme.ContactManager", "prepareAllContacts");
        synchronized (lock) {
            long syncVersion = getSyncVersion(context);

            Log.i("acme.ContactManager", "prepareAllContacts: syncVersion = " + syncVersion);
            ContentResolver cr = context.getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            Cursor cursor = cr.query(ContactsQuery.contactsUri, ContactsQuery.projection, null, null, null);

            try {
                while (cursor.moveToNext()) {
                    ContactRecord account = new ContactRecord(cursor);
                    account.prepareAccount(cr, ops, syncVersion);
                    // Flushing happens only between contacts, so the back-references inside one
                    // contact's insert operations always point into the same batch. The fresh list
                    // also restarts the indices that ContactRecord takes from ops.size().
                    if (ops.size() > 100) {
                        try {
                            cr.applyBatch("com.android.contacts", ops);
                            ops = new ArrayList<>();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Applies whatever is left after the last contact.
            if (ops.size() > 0) {
                try {
                    cr.applyBatch("com.android.contacts", ops);
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.i("acme.ContactManager", "readContacts finished");
        }
    }

}
