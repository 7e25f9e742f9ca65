package com.taldalio.hvmi.run;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

/**
 * The device's contacts, which Robolectric lacks: a contacts provider on "com.android.contacts" over an in-memory
 * SQLite database, and the system's sync manager for it.
 * <ul>
 * <li>Provider (install()): the tables contacts, raw_contacts, data and syncstate with the columns of
 * ContactsContract. A raw contact inserted without a contact gets a contact of its own; an aggregation exception
 * "keep together" moves the second raw contact into the first one's contact. A change to a raw contact's data
 * raises its version. A delete of raw contacts marks them deleted, unless the caller is a sync adapter
 * (caller_is_syncadapter=true), which removes them with their data. Every change notifies the contacts URI.</li>
 * <li>Sync manager (sync()): when the app has requested a sync of an account for the contacts authority
 * (ContentResolver.requestSync), the account exists and is syncable, and the app's manifest declares an account
 * authenticator for its type and a sync adapter for its type and the authority (services with the meta-data
 * xml), it binds that sync adapter service (created once, as the system keeps it bound) and starts the sync
 * through the adapter's binder as the system does, then waits for the adapter to report it finished.</li>
 * </ul>
 */
public final class DeviceContacts extends ContentProvider {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final Map<Account, Integer> handledRequests = new HashMap<>();
    private static Service adapterService;

    private SQLiteDatabase db;

    /** Registers the provider for the contacts authority. */
    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, AUTHORITY);
    }

    // ---------------------------------------------------------------- the sync manager

    /**
     * Runs the sync the app requested for account since the last call; false when none was requested, the account
     * is missing or not syncable, or the app's manifest declares no authenticator for its type or no sync adapter
     * for its type and the contacts authority.
     */
    public static boolean sync(Context context, Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        int requests = status == null ? 0 : status.syncRequests;
        Integer handled = handledRequests.get(account);
        if (requests == (handled == null ? 0 : handled)) {
            return false;
        }
        handledRequests.put(account, requests);
        boolean exists = false;
        for (Account each : AccountManager.get(context).getAccountsByType(account.type)) {
            exists |= each.equals(account);
        }
        String adapterClass = declaredService(context, "android.content.SyncAdapter", account.type, AUTHORITY);
        if (!exists || ContentResolver.getIsSyncable(account, AUTHORITY) <= 0 || adapterClass == null
                || declaredService(context, "android.accounts.AccountAuthenticator", account.type, null) == null) {
            return false;
        }
        if (adapterService == null) {
            adapterService = Robolectric.buildService(Class.forName(adapterClass).asSubclass(Service.class)).create().get();
        }
        IBinder binder = adapterService.onBind(new Intent("android.content.SyncAdapter"));
        Class<?> syncContextClass = Class.forName("android.content.ISyncContext");
        final CountDownLatch finished = new CountDownLatch(1);
        Object syncContext = Proxy.newProxyInstance(syncContextClass.getClassLoader(), new Class<?>[] {syncContextClass},
                (proxy, method, args) -> {
                    if (method.getName().equals("onFinished")) {
                        finished.countDown();
                    }
                    return null;
                });
        Object adapter = Class.forName("android.content.ISyncAdapter$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
        Method startSync = Class.forName("android.content.ISyncAdapter").getMethod("startSync", syncContextClass,
                String.class, Account.class, Bundle.class);
        // The adapter takes a sync only from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            startSync.invoke(adapter, syncContext, AUTHORITY, account, status.syncExtras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        if (!finished.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the sync adapter did not finish its sync");
        }
        return true;
    }

    /**
     * The app's service for action whose meta-data of the same name is an xml with that accountType (and
     * contentAuthority, unless null), or null.
     */
    private static String declaredService(Context context, String action, String accountType, String authority)
            throws Exception {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, action)) {
                if (xml == null) {
                    continue;
                }
                while (xml.next() != XmlPullParser.START_TAG) {
                    // to the root element
                }
                if (accountType.equals(attribute(context, xml, "accountType"))
                        && (authority == null || authority.equals(attribute(context, xml, "contentAuthority")))) {
                    return info.serviceInfo.name;
                }
            }
        }
        return null;
    }

    private static String attribute(Context context, XmlResourceParser xml, String name) {
        String android = "http://schemas.android.com/apk/res/android";
        int id = xml.getAttributeResourceValue(android, name, 0);
        return id != 0 ? context.getResources().getString(id) : xml.getAttributeValue(android, name);
    }

    // ---------------------------------------------------------------- the provider

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " contact_status TEXT, contact_status_ts INTEGER)");
        StringBuilder sync = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            sync.append(", sync").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " deleted INTEGER NOT NULL DEFAULT 0, account_name TEXT, account_type TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0" + sync + ")");
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        for (int i = 1; i <= 4; i++) {
            data.append(", data_sync").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT, raw_contact_id INTEGER,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_version INTEGER NOT NULL DEFAULT 0" + data + ")");
        db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " data BLOB, UNIQUE (account_name, account_type))");
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (table) {
            case "contacts":
            case "raw_contacts":
            case "data":
            case "syncstate":
            case "aggregation_exceptions":
                return table;
            default:
                throw new IllegalArgumentException("no contacts table for " + uri);
        }
    }

    private static boolean bySyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        long id;
        if (table.equals("syncstate")) {
            return ContentUris.withAppendedId(uri, db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE));
        } else if (table.equals("raw_contacts")) {
            if (!row.containsKey("contact_id")) {
                row.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
            }
            id = db.insert(table, null, row);
        } else if (table.equals("data")) {
            id = db.insert(table, null, row);
            long rawContactId = row.getAsLong("raw_contact_id");
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                db.execSQL("UPDATE contacts SET display_name = ? WHERE display_name IS NULL AND _id ="
                        + " (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                        new Object[] {row.getAsString("data1"), rawContactId});
            }
            changed(rawContactId);
        } else {
            throw new IllegalArgumentException("no insert into " + uri);
        }
        notifyContacts();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count;
        if (table.equals("aggregation_exceptions")) {
            if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE)
                    != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
                return 1;
            }
            long first = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1);
            long second = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2);
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
                    + " WHERE _id = ?", new Object[] {first, second});
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            count = 1;
        } else {
            count = db.update(table, values, selection, selectionArgs);
            if (table.equals("data")) {
                try (Cursor rows = db.query("data", new String[] {"raw_contact_id"}, selection, selectionArgs, null, null,
                        null)) {
                    while (rows.moveToNext()) {
                        changed(rows.getLong(0));
                    }
                }
            }
        }
        notifyContacts();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count;
        if (table.equals("raw_contacts") && !bySyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            count = db.update(table, deleted, selection, selectionArgs);
        } else if (table.equals("raw_contacts")) {
            String where = selection == null ? "" : " WHERE " + selection;
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
                    selectionArgs == null ? new Object[0] : selectionArgs);
            count = db.delete(table, selection, selectionArgs);
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        } else {
            count = db.delete(table, selection, selectionArgs);
        }
        notifyContacts();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A change to a raw contact's data raises its version. */
    private void changed(long rawContactId) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] {rawContactId});
    }

    private void notifyContacts() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
