package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * Share to upload: another app shares a content:// document and a file:// file (SEND_MULTIPLE); the manifest's
 * UploadFiles validates and uploads both to the management server with the upload notifications; a file inside the
 * app's own data directory is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest {
    private static final String EMAIL = "ann@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Another app's documents provider (its content is served through the resolver: registerInputStream). */
    public static class Docs extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"report.pdf", file.length()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Ann", "Lee", null);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void sharedFilesAreUploaded() throws Exception {
        Host host = Activation.launch(mgmt);
        Activation.activateByEmail(host, mgmt, EMAIL);
        Docs.file = write(dir.newFile("doc.bin"), 70000);
        Robolectric.setupContentProvider(Docs.class, "com.example.docs");
        Uri doc = Uri.parse("content://com.example.docs/report");
        shadowOf(host.app.getContentResolver()).registerInputStream(doc, new FileInputStream(Docs.file));
        File photo = write(dir.newFile("photo.jpg"), 1000);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(doc);
        uris.add(Uri.fromFile(photo));
        share(host, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        awaitUploads(host, 2);
        Set<String> got = new HashSet<>();
        for (MgmtStandIn.Upload upload : mgmt.uploads()) {
            got.add(upload.name + ":" + upload.size);
            assertEquals(EMAIL, upload.email);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("report.pdf:70000", "photo.jpg:1000")), got);
        assertEquals("", mgmt.lastRequest("/validate").get("hideNuboAppPackageName"));
        assertTrue(shown().contains("Upload finished|File: report.pdf"));
        assertTrue(shown().contains("Upload finished|File: photo.jpg"));

        // a file of the app's own data directory is not shared
        File own = write(new File(host.app.getFilesDir(), "secret.txt"), 10);
        share(host, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
        host.run(1500);
        assertEquals(2, mgmt.uploads().size());
        assertTrue(shown().contains("Upload failed|Upload failed"));
    }

    /** Another app's share, resolved by the manifest as the system does. */
    private static void share(Host host, Intent intent) {
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(intent.setPackage(host.app.getPackageName()), 0);
        assertEquals(1, found.size());
        host.start(intent.setClassName(host.app, found.get(0).activityInfo.name));
    }

    private void awaitUploads(Host host, int n) {
        long end = System.currentTimeMillis() + 15000;
        while (mgmt.uploads().size() < n && System.currentTimeMillis() < end) {
            host.run(100);
        }
        host.run(300);
        assertEquals(n, mgmt.uploads().size());
    }

    /** The app's notifications as "title|text". */
    private static List<String> shown() {
        NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    private static File write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
