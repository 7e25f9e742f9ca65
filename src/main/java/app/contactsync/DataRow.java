package app.contactsync;

import android.database.Cursor;

import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The class helps to retrieve and save rows from content provider database
 */
public final class DataRow {
    public final Long id;

    public final String mimeType;
    public final Long rawContactId;
    public final int isPrimary;
    public final int isSuperPrimary;
    public final int dataVersion;

    public CursorValue data1 = null;
    public CursorValue data2 = null;
    public CursorValue data3 = null;
    public CursorValue data4 = null;
    public CursorValue data5 = null;
    public CursorValue data6 = null;
    public CursorValue data7 = null;
    public CursorValue data8 = null;
    public CursorValue data9 = null;
    public CursorValue data10= null;
    public CursorValue data11= null;
    public CursorValue data12= null;
    public CursorValue data13= null;
    public CursorValue data14= null;
    public CursorValue data15= null;
    public CursorValue dataSync1= null;
    public CursorValue dataSync2= null;
    public CursorValue dataSync3= null;
    public CursorValue dataSync4= null;

    /**
     * The id of the source raw contact that a profile row points at; profile rows keep it in data5.
     */
    public final CursorValue rawContactRef;

    /**
     * The cursor must be on a row whose columns come in this order: the six fixed columns at 0-5,
     * data1-data15 at 6-20 and data_sync1-4 at 21-24. loadDataRows in RawContact queries with
     * DataQuery.projection for this.
     */
    public DataRow(Cursor cur) {
        id = cur.getLong(0);
        mimeType = cur.getString(1);
        rawContactId = cur.getLong(2);
        isPrimary = cur.getInt(3);
        isSuperPrimary = cur.getInt(4);
        dataVersion = cur.getInt(5);
        data1 = new CursorValue(cur, 6);
        data2 = new CursorValue(cur, 7);
        data3 = new CursorValue(cur, 8);
        data4 = new CursorValue(cur, 9);
        data5 = new CursorValue(cur, 10);
        data6 = new CursorValue(cur, 11);
        data7 = new CursorValue(cur, 12);
        data8 = new CursorValue(cur, 13);
        data9 = new CursorValue(cur, 14);
        data10 = new CursorValue(cur, 15);
        data11 = new CursorValue(cur, 16);
        data12 = new CursorValue(cur, 17);
        data13 = new CursorValue(cur, 18);
        data14 = new CursorValue(cur, 19);
        data15 = new CursorValue(cur, 20);
        dataSync1 = new CursorValue(cur, 21);
        dataSync2 = new CursorValue(cur, 22);
        dataSync3 = new CursorValue(cur, 23);
        dataSync4 = new CursorValue(cur, 24);
        rawContactRef = data5;
    }

    /**
     * Appends one field in log form, for example ", data1[3]: value". Null fields and fields of
     * type FIELD_TYPE_NULL add nothing.
     */
    public static void appendField(StringBuilder sb, String fnm, CursorValue data) {
        if (data == null) {
            return;
        }
        if (data.type == Cursor.FIELD_TYPE_NULL) {
            return;
        }
        sb.append(", " + fnm + "[" + data.type + "]: ");
        sb.append(data.value.toString());

    }

    /**
     * Log form of the row. is_primary and is_super_primary are left out here, though toBytes sends
     * them.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{_id:");
        sb.append(id);
        sb.append(", raw_contact_id:");
        sb.append(rawContactId);
        sb.append(", mimetype:");
        sb.append(mimeType);
        sb.append(", v:");
        sb.append(dataVersion);
        appendField(sb, "data1", data1);
        appendField(sb, "data2", data2);
        appendField(sb, "data3", data3);
        appendField(sb, "data4", data4);
        appendField(sb, "data5", data5);
        appendField(sb, "data6", data6);
        appendField(sb, "data7", data7);
        appendField(sb, "data8", data8);
        appendField(sb, "data9", data9);
        appendField(sb, "data10", data10);
        appendField(sb, "data11", data11);
        appendField(sb, "data12", data12);
        appendField(sb, "data13", data13);
        appendField(sb, "data14", data14);
        appendField(sb, "data15", data15);
        appendField(sb, "data_sync1", dataSync1);
        appendField(sb, "data_sync2", dataSync2);
        appendField(sb, "data_sync3", dataSync3);
        appendField(sb, "data_sync4", dataSync4);
        sb.append("}");
        return sb.toString();
    }

    /**
     * TODO: how to avoid copying here?
     * @return serialized buffer with whole row data
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            // The pairs go to a separate buffer first, because the pair count that leads the
            // output is known only after every writeField call has returned.
            ByteArrayOutputStream bytesTmp = new ByteArrayOutputStream();
            DataOutputStream out1 = new DataOutputStream(bytesTmp);

            out1.writeUTF("_id");
            out1.writeLong(id);

            out1.writeUTF("mimetype");
            out1.writeUTF(mimeType);

            out1.writeUTF("raw_contact_id");
            out1.writeLong(rawContactId);

            out1.writeUTF("is_primary");
            out1.writeInt(isPrimary);

            out1.writeUTF("is_super_primary");
            out1.writeInt(isSuperPrimary);

            out1.writeUTF("data_version");
            out1.writeInt(dataVersion);

            int fcount = 0;
            fcount += writeField(out1, "data1", data1);
            fcount += writeField(out1, "data2", data2);
            fcount += writeField(out1, "data3", data3);
            fcount += writeField(out1, "data4", data4);
            fcount += writeField(out1, "data5", data5);
            fcount += writeField(out1, "data6", data6);
            fcount += writeField(out1, "data7", data7);
            fcount += writeField(out1, "data8", data8);
            fcount += writeField(out1, "data9", data9);
            fcount += writeField(out1, "data10", data10);
            fcount += writeField(out1, "data11", data11);
            fcount += writeField(out1, "data12", data12);
            fcount += writeField(out1, "data13", data13);
            fcount += writeField(out1, "data14", data14);
            fcount += writeField(out1, "data15", data15);
            fcount += writeField(out1, "data_sync1", dataSync1);
            fcount += writeField(out1, "data_sync2", dataSync2);
            fcount += writeField(out1, "data_sync3", dataSync3);
            fcount += writeField(out1, "data_sync4", dataSync4);

            byte[] data = bytesTmp.toByteArray();

            // The count is the six fixed name/value pairs plus every field writeField kept. For
            // example, 3 set fields gives 9.
            out.writeInt(6 + fcount);
            out.write(data, 0, data.length);
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            // Nothing has reached the outer stream by then, so the row comes back as an empty
            // array.
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one pair as its name, an int type, and then the value in that type's form. It returns
     * 1 when a pair was written and 0 when it was skipped, so callers can sum the results into the
     * pair count.
     */
    public static int writeField(DataOutputStream os, String name, CursorValue field) throws IOException {
        if (field == null) {
            return 0;
        }
        if (field.type == Cursor.FIELD_TYPE_NULL) {
            return 0;
        }
        os.writeUTF(name);
        os.writeInt(field.type);
        // The type is written as its Cursor.FIELD_TYPE_* value: 0 null, 1 long, 2 double, 3 string,
        // 4 bytes.
        switch (field.type) {
            case Cursor.FIELD_TYPE_NULL:
                break;

            // writeUTF limits a string value to 65535 encoded bytes.
            case Cursor.FIELD_TYPE_STRING:
                os.writeUTF((String)field.value);
                break;

            // A byte value is written with an int length prefix, so a reader can tell where it
            // ends.
            case Cursor.FIELD_TYPE_BLOB:
                byte[] b = (byte[])field.value;
                os.writeInt(b.length);
                os.write(b, 0, b.length);
                break;

            case Cursor.FIELD_TYPE_INTEGER:
                os.writeLong((Long)field.value);
                break;

            case Cursor.FIELD_TYPE_FLOAT:
                os.writeDouble((Double)field.value);
                break;

            default:
                Log.wtf("nubo.Data::AnyType", "Invalid type");
                break;
        }
        return 1;
    }

}
