package app.contactsync;

import android.content.ContentResolver;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class helps to retrieve and save rows from content provider database
 */
public final class RawContact {
    public final long id;
    /**
     * Id of the aggregate contact this raw contact belongs to (contact_id).
     */
    public final long syncId;
    /**
     * The deleted column: 1 for a raw contact marked deleted, 0 otherwise.
     */
    public final int state;

    public final String accountType;
    public final String sourceId;
    public final int version;
    public final int dirty;
    public final String sync2;
    public final String sync4;

    public final ArrayList<DataRow> dataRows = new ArrayList<>();

    /**
     * Data rows that the next sync pass deletes.
     */
    public final List<DataRow> dataRowsToRemove = new ArrayList<>();

    public final ArrayList rows = new ArrayList();

    /**
     * Reads columns by position in the order of RawContactsConstants.projection. Reordering either
     * side shifts every field.
     */
    public RawContact(Cursor cur) {
        int idx = 0;
        id = cur.getLong(idx++);
        syncId = cur.getLong(idx++);
        state = cur.getInt(idx++);
        // account name is read but not kept
        cur.getString(idx++);
        accountType = cur.getString(idx++);
        sourceId = cur.getString(idx++);
        version = cur.getInt(idx++);
        dirty = cur.getInt(idx++);
        sync2 = cur.getString(idx++);
        sync4 = cur.getString(idx++);
    }

    // TODO: how to avoid copying here?
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // This is the number of name/value pairs that follow. It must change whenever a pair
            // is added or removed.
            out.writeInt(6);
            out.writeUTF("_id");
            out.writeLong(id);

            out.writeUTF("contact_id");
            out.writeLong(syncId);

            out.writeUTF("deleted");
            out.writeInt(state);

            out.writeUTF("sourceid");
            // writeUTF cannot take null, so a raw contact without a source id is sent with an
            // empty string.
            out.writeUTF(sourceId != null ? sourceId : "");

            out.writeUTF("version");
            out.writeInt(version);

            out.writeUTF("dirty");
            out.writeInt(dirty);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return "{_id:" + id +
                ", contact_id:" + syncId +
                ", deleted:" + state +
                ", account_type:" + accountType +
                ", source_id:" + sourceId +
                ", version:" + version +
                ", dirty:" + dirty +
                ", sync2:" + sync2 +
                ", sync4:" + sync4 +
                '}';
    }

    /**
     * Appends to dataRows and never clears it, so each further call adds the same rows again.
     */
    public void loadDataRows(ContentResolver resolver) {
        String selection = "raw_contact_id=?";
        String[] selectionArgs = {
                Long.toString(id)
        };
        Cursor cur = resolver.query(DataQuery.contentUri, DataQuery.projection, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            DataRow item = new DataRow(cur);
            dataRows.add(item);
        }
        cur.close();
    }
}
