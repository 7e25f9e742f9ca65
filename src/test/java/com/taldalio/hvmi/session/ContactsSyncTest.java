package com.taldalio.hvmi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.taldalio.api.NuboParams;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.DeviceContacts;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contactsync.ContactsObserver;
import app.contactsync.ContactsSyncTask;
import stubs.server.GatewayStandIn;
import stubs.server.MgmtStandIn;

/**
 * Contacts sync: once connected, the session makes the sync account (com.taldalio.login.auth) and asks for a
 * sync; the system binds the app's sync adapter service (ContactsSyncAdapterService), which starts watching the
 * contacts and tells the session (ContactsSyncReceiver). With no change there is nothing to send. When the user
 * adds a contact, the observer (ContactsObserver, a minute after the last change) copies it into the sync account
 * (ContactManager) and asks for a sync, and the adapter (StackManager) sends the raw-contact block to the gateway
 * (61): the contact's raw contact with its name, phone and the copy's profile row. When the gateway asks for the
 * contacts again (89) while that upload still waits for its answer, the repeated sync is skipped. The contacts are
 * the device's (DeviceContacts); contacts sync is a product setting (allowSyncContacts, off in this build). One
 * test: the app keeps its state in static singletons, so a JVM runs one session.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private static final Account SYNC_ACCOUNT = new Account("Personal synced", "com.taldalio.login.auth");
    private static final String PROFILE = "vnd.android.cursor.item/vnd.com.msi.profile";

    private final MgmtStandIn mgmt = new MgmtStandIn();
    private final GatewayStandIn gateway = new GatewayStandIn();
    private Host host;

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        gateway.start(0);
        Session.setUp(mgmt, gateway);
        DeviceContacts.install();
    }

    @After
    public void tearDown() {
        ContactsObserver observer = host == null ? null : observer();
        if (observer != null && observer.timer != null) {
            observer.timer.cancel();
        }
        gateway.stop();
        mgmt.stop();
    }

    @Test
    public void addedContactGoesToTheGateway() throws Exception {
        host = Activation.launch(mgmt);
        NuboParams.syncContacts = true;
        Session.start(host, mgmt, gateway);

        awaitSync();
        host.run(500);
        assertTrue("nothing changed, nothing sent", gateway.contactsUploads().isEmpty());

        long zoe = addContact("Zoe Park", "+1 202 555 0144");
        ContactsObserver observer = observer();
        assertNotNull("the adapter service watches the contacts", observer);
        assertNotNull("the change is noted", observer.timer);
        // The observer's task runs a minute after the last change (a timer on real time); here at once.
        observer.timer.cancel();
        new ContactsSyncTask(observer).run();
        awaitSync();
        long end = System.currentTimeMillis() + 5000;
        while (gateway.contactsUploads().isEmpty() && System.currentTimeMillis() < end) {
            host.run(50);
        }

        List<GatewayStandIn.ContactsUpload> uploads = gateway.contactsUploads();
        assertEquals(1, uploads.size());
        GatewayStandIn.ContactsUpload upload = uploads.get(0);
        assertEquals("the session's sync client", 1, upload.clientId);
        assertEquals(1, upload.rawContacts.size());
        GatewayStandIn.RawContactEntry contact = upload.rawContacts.get(0);
        assertEquals(zoe, contact.fields.get("_id"));
        assertEquals(0, contact.fields.get("deleted"));
        assertEquals("Zoe Park", contact.row(StructuredName.CONTENT_ITEM_TYPE).get("data1"));
        assertEquals("+1 202 555 0144", contact.row(Phone.CONTENT_ITEM_TYPE).get("data1"));
        assertEquals(Long.toString(zoe), contact.row(PROFILE).get("data5"));

        gateway.sendValue(GatewayStandIn.SCENE_PROCESS, GatewayStandIn.REQUEST_CONTACTS, 0);
        awaitSync();
        host.run(500);
        assertEquals("the repeated sync is skipped", 1, gateway.contactsUploads().size());
    }

    /** The user adds a contact on the device (as the contacts app does); returns its raw contact id. */
    private long addContact(String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        ContentProviderResult[] results = host.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        return ContentUris.parseId(results[0].uri);
    }

    /** Runs the sync the app asked for, as the system does, or fails after 5 s. */
    private void awaitSync() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!DeviceContacts.sync(host.app, SYNC_ACCOUNT)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app asked for no contacts sync\n" + host.describe());
            }
            host.run(50);
        }
    }

    private ContactsObserver observer() {
        for (ContentObserver each : shadowOf(host.app.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI)) {
            if (each instanceof ContactsObserver) {
                return (ContactsObserver) each;
            }
        }
        return null;
    }
}
