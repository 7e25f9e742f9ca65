/*
 * Copies one cursor cell together with its SQLite storage type, so a row can still be read after
 * its cursor has moved on or closed.
 */
package app.contactsync;

import android.database.Cursor;

import com.taldalio.util.Log;

import java.io.Serializable;

public final class CursorValue {
    public int type;
    public final Serializable value;

    public CursorValue(Cursor cursor, int idx) {
        type = cursor.getType(idx);

        switch (type) {
            case Cursor.FIELD_TYPE_NULL:
                value = null;
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                value = new Long(cursor.getLong(idx));
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(idx);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = new Double(cursor.getDouble(idx));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                value = cursor.getBlob(idx);
                break;
            default:
                // Unknown types are stored as NULL, so later code only ever sees the five listed
                // kinds.
                type = Cursor.FIELD_TYPE_NULL;
                value = null;
                Log.wtf("acme.Data::AnyType", "Invalid type");
                break;
        }
    }

    /**
     * Returns text only for string cells; an integer cell holding 17 yields null rather than "17",
     * so callers that parse numbers need them stored as strings.
     */
    public final String getString() {
        String retVal = null;
        if (type == Cursor.FIELD_TYPE_STRING) {
            retVal = (String)value;
        }
        return retVal;
    }

    @Override
    public final String toString() {
        // A NULL cell leaves value null, and this call then throws NullPointerException.
        return value.toString();
    }
}
