/*
 * Holds one aggregate contact and plans how to mirror its raw contacts into the sync account.
 * prepareAccount loads the contact's raw contacts and pairs each state-0 raw contact of other
 * accounts with the sync raw contact whose SOURCE_ID names it. It then queues provider operations
 * into the caller's list: refresh the copy's profile row when the source version is newer, create
 * a copy when there is none, and delete sync raw contacts left unpaired. addRawContactOperations
 * builds the three operations for a new copy. Nothing is applied here; the caller applies the
 * list.
 */
package app.contactsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.taldalio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ContactRecord {
    /**
     * Filled by prepareAccount; the map indexes the same objects by raw contact id.
     */
    public final ArrayList<RawContact> rawContacts = new ArrayList<>();
    public final HashMap<Long, RawContact> rawContactsById = new HashMap<>();
    public final long id;
    public final String displayName;
    public final String contactStatus;
    public final long contactStatusTs;

    /**
     * Column positions follow ContactsQuery.projection.
     */
    public ContactRecord(Cursor cursor) {
        id = cursor.getLong(0);
        displayName = cursor.getString(1);
        contactStatus = cursor.getString(2);
        contactStatusTs = cursor.getLong(3);
    }

    /**
     * Queues three operations: an insert of a sync-account raw contact copying from, a
     * keep-together exception joining it to from, and the copy's profile data row. SOURCE_ID and
     * DATA5 hold from.id, SYNC2 and DATA2 hold its version, and both SYNC4 fields hold syncMark.
     */
    public static void addRawContactOperations(ArrayList<ContentProviderOperation> ops, RawContact from, long syncMark) {
        // The insert's index lets the next two operations refer back to the new raw contact id.
        // With 12 operations already queued, the insert sits at 12 and both refer to result 12, so
        // all three must be applied in one batch from this list.
        int rawContactCreationIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.taldalio.login.auth")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Personal synced")
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, Long.toString(from.id))
                .withValue(ContactsContract.RawContacts.SYNC2, Integer.toString(from.version))
                .withValue(ContactsContract.RawContacts.SYNC4, syncMark)
                .build()
        );
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
            .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
            .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, from.id)
            .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactCreationIndex)
            .build()
        );
        // The profile row also carries from.sourceId in DATA1 and from.syncId in DATA4.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactCreationIndex)
                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.msi.profile")
                .withValue(ContactsContract.Data.DATA1, from.sourceId)
                .withValue(ContactsContract.Data.DATA2, Integer.toString(from.version))
                .withValue(ContactsContract.Data.DATA4, Long.toString(from.syncId))
                .withValue(ContactsContract.Data.DATA5, Long.toString(from.id))
                .withValue(ContactsContract.Data.SYNC4, syncMark)
                .build()
        );
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("{_id:").append(id)
                .append(", display_name:").append(displayName)
                .append(", contact_status:").append(contactStatus)
                .append(", contact_status_ts:").append(contactStatusTs)
                .append("}")
                .toString();
    }

    /**
     * Compares this contact's raw contacts with their sync copies and queues the operations that
     * bring the copies in line. toSyncVer is written into SYNC4 of the rows it creates or
     * refreshes.
     */
    public final void prepareAccount(ContentResolver cr, ArrayList<ContentProviderOperation> ops, long toSyncVer) {

        final String cId = Long.toString(id);
        String[] selectionArgs = {cId};
        Cursor cursor = cr.query(RawContactsConstants.contentUri, RawContactsConstants.projection, "contact_id=?", selectionArgs, null);

        try {
            while (cursor.moveToNext()) {
                RawContact rawContact = new RawContact(cursor);
                rawContacts.add(rawContact);
                rawContactsById.put(new Long(rawContact.id), rawContact);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // This is a live key-set view, so removing an id here also drops it from rawContactsById.
        // Every raw contact starts as a removal candidate and is struck off when kept; only
        // sync-account candidates left at the end are deleted.
        Set<Long> rawContactsToRemoveSet = rawContactsById.keySet();

        final Map<RawContact, RawContact> pairsToUpdate = new HashMap<>();

        for (RawContact contactA : rawContacts) {
            // skip raw contacts of the sync account
            if (contactA.state != 1 && contactA.accountType != null && contactA.accountType.equals("com.taldalio.login.auth"))
                continue;
            // Only raw contacts of other accounts in state 0 are paired; sync-account ones in
            // state 1 pass the test above but stop here.
            if (contactA.state == 0) {
                // find the sync account raw contact created from contactA, null if there is none
                RawContact matchingContact = null;
                // The first sync-account state-0 raw contact whose SOURCE_ID parses to contactA.id
                // wins; SOURCE_ID "42" matches the source raw contact with id 42.
                for (RawContact contactB : rawContacts) {
                    if (contactB.state == 1) continue;
                    if (contactB.accountType != null && contactB.accountType.equals("com.taldalio.login.auth")) {
                        if (contactB.state == 0) {
                            long nuboParentId = -1L;
                            try {
                                nuboParentId = Long.parseLong(contactB.sourceId);
                            } catch (NumberFormatException e) {
                                Log.e("acme.Contacts", "Invalid source id " + contactB.sourceId + " in acme rawContact " + contactB.id);
                                continue;
                            }
                            if (nuboParentId == contactA.id) {
                                matchingContact = contactB;
                                break;
                            }
                        }
                    }
                }
                // A null value records that contactA has no copy yet.
                pairsToUpdate.put(contactA, matchingContact);
            }
        }

        for (Map.Entry<RawContact, RawContact> rawContactPair : pairsToUpdate.entrySet()) {
            RawContact from = rawContactPair.getKey();
            RawContact to = rawContactPair.getValue();
            // Source raw contacts are always kept.
            rawContactsToRemoveSet.remove(from.id);
            if (to != null) {
                int nuboSync2 = 0;
                try {
                    // A missing or non-numeric SYNC2 counts as version 0, so any source with a
                    // positive version is refreshed.
                    nuboSync2 = Integer.parseInt(to.sync2);
                } catch (NumberFormatException e) {
                }
                // A source at version 7 against a copy with SYNC2 "7" leaves the copy untouched;
                // against "5" the copy is refreshed.
                if (from.version <= nuboSync2) {
                    rawContactsToRemoveSet.remove(to.id);
                    continue;
                }
                to.loadDataRows(cr);
                Iterator<DataRow> nuboDataRowsIterator = to.dataRows.iterator();
                Map<Long, DataRow> nuboProfiles = new HashMap<>();
                while (nuboDataRowsIterator.hasNext()) {
                    DataRow row = nuboDataRowsIterator.next();
                    if (row.mimeType.equals("vnd.android.cursor.item/vnd.com.msi.profile")) {
                        Long rId = Long.parseLong(row.rawContactRef.getString());
                        // The value is parsed only as a check; a non-numeric DATA4 throws
                        // NumberFormatException out of prepareAccount.
                        Long.parseLong(row.data4.getString());
                        // Profiles are keyed by the raw contact they reference; when two reference
                        // the same one, the later stays and the earlier is queued for deletion.
                        DataRow danglingRow = nuboProfiles.put(rId, row);
                        if (danglingRow != null)
                            to.dataRowsToRemove.add(danglingRow);
                    }
                }
                // Another live view: removing from.id below also removes that entry from
                // nuboProfiles, so the loop below sees only profiles that point at other raw
                // contacts.
                Set<Long> remoteProfiles = nuboProfiles.keySet();
                DataRow nuboProfileToUpdate = nuboProfiles.get(from.id);
                // Without a profile for from, control falls through; the copy stays a removal
                // candidate and a fresh copy is created.
                if (nuboProfileToUpdate != null) {
                    rawContactsToRemoveSet.remove(to.id);
                    remoteProfiles.remove(from.id);
                    boolean hasChanges = false;
                    // Keeps DATA4 equal to this aggregate contact's id.
                    if (Long.parseLong(nuboProfileToUpdate.data4.getString()) != id) {
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection("_id=?", new String[] { String.valueOf(nuboProfileToUpdate.id) })
                                .withValue(ContactsContract.Data.DATA4, Long.toString(id))
                                .build());
                    }
                    // Profiles that reference any other raw contact are removed from the copy.
                    for (Long remainingDataRowId : remoteProfiles) {
                        DataRow remainingProfile = nuboProfiles.get(remainingDataRowId);
                        to.dataRowsToRemove.add(remainingProfile);
                    }
                    Iterator<DataRow> rowsToRemoveIterator = to.dataRowsToRemove.iterator();
                    while (rowsToRemoveIterator.hasNext()) {
                        DataRow rowToRemove = rowsToRemoveIterator.next();
                        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("_id=?", new String[]{rowToRemove.id.toString()}).build());
                    }
                    // On this path from.version already exceeds nuboSync2, so DATA2, SYNC4 and the
                    // raw contact's SYNC2 are always updated.
                    if (from.version > nuboSync2)
                    {
                        // Read from the row as loaded, before any DATA4 update queued above is
                        // applied.
                        long rcSync4 = Long.parseLong(nuboProfileToUpdate.data4.getString());
                        Long nuboRawContactID = nuboProfileToUpdate.rawContactId;
                        // The caller_is_syncadapter flag keeps the provider from marking the raw
                        // contact dirty for this change.
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI.buildUpon()
                                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                    .build()
                                ).withSelection("_id=?", new String[] { String.valueOf(nuboProfileToUpdate.id) })
                                .withValue(ContactsContract.Data.SYNC4, toSyncVer);
                        if (from.version > nuboSync2 ) {
                            hasChanges = true;
                            builder = builder.withValue(ContactsContract.Data.DATA2, Integer.toString(from.version));
                        }
                        if (from.syncId != rcSync4) {
                            hasChanges = true;
                            builder = builder.withValue(ContactsContract.Data.DATA4, Long.toString(from.syncId));
                        }
                        if (hasChanges) {
                            ops.add(builder.build());
                            // The copy's SYNC2 now records the source version, so later runs skip
                            // it until the source version rises.
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                                    .withSelection("_id=?", new String[] { nuboRawContactID.toString() })
                                    .withValue(ContactsContract.RawContacts.SYNC2, Integer.toString(from.version))
                                    .withValue(ContactsContract.RawContacts.SYNC4, toSyncVer)
                                    .build());
                        }
                    }
                    continue;
                }
            }
            // Reached when there is no copy or the copy lacks a profile for from; the source's
            // data rows are loaded before its copy is queued.
            from.loadDataRows(cr);
            addRawContactOperations(ops, from, toSyncVer);
        }

        // Deletes leftover sync raw contacts; candidates from other accounts and those in state 1
        // are left alone.
        for (Long id : rawContactsToRemoveSet) {
            Log.i("acme.Contacts", "prepareAccount remove rawContact " + id);
            String[] idArg = { id.toString() };
            RawContact contact = rawContactsById.get(id);
            if (contact.state == 1)
                continue;
            if (contact.accountType != null && contact.accountType.equals("com.taldalio.login.auth")) {
                // Before the delete, a keep-separate exception is queued against every kept raw
                // contact of this contact, which pulls the copy out of the aggregate.
                for (RawContact aRawContact : rawContacts) {
                    // id is the loop's Long and unboxes for the comparison, so it compares by
                    // value; it shadows the contact id field.
                    if (id == aRawContact.id || rawContactsToRemoveSet.contains(aRawContact.id))
                        continue;
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                            .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE)
                            .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, id)
                            .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, aRawContact.id)
                            .build());
                }
                Uri rawContactUpdateUri = ContactsContract.RawContacts.CONTENT_URI;
                // Disabling aggregation and stamping SYNC4 come before the delete in the same
                // list.
                ops.add(ContentProviderOperation.newUpdate(rawContactUpdateUri)
                        .withSelection("account_type=\"com.taldalio.login.auth\" AND _id=?", idArg)
                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                        .withValue(ContactsContract.RawContacts.SYNC4, toSyncVer)
                        .build());
                ops.add(ContentProviderOperation.newDelete(rawContactUpdateUri)
                        .withSelection("account_type=\"com.taldalio.login.auth\" AND _id=?", idArg)
                        .build());
            }
        }
    }
}
