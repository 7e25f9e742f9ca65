package app.contactsync;

import android.net.Uri;
import android.provider.ContactsContract.Data;

public abstract class DataQuery {

    /**
     * Column order must match the indexes read by the DataRow constructor: the six fixed columns,
     * data1-data15, then data_sync1-4.
     */
    public static final String[] projection = {
            Data._ID,
            Data.MIMETYPE,
            Data.RAW_CONTACT_ID,
            Data.IS_PRIMARY,
            Data.IS_SUPER_PRIMARY,
            Data.DATA_VERSION,
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA11,
            Data.DATA12,
            Data.DATA13,
            Data.DATA14,
            Data.DATA15,
            Data.SYNC1,
            Data.SYNC2,
            Data.SYNC3,
            Data.SYNC4
    };

    public static final Uri contentUri = Data.CONTENT_URI;
}
