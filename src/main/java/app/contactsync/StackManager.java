package app.contactsync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.render.OutputStreamManager;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

/**
 * Performs real work to do data sync
 */
public final class StackManager extends AbstractThreadedSyncAdapter {

    public static final int SYNC_NONE = 0;
    public int clientId = -1;
    public final Context context;

    public boolean inProgress = false;
    public Timer timeoutTimer = null;

    public StackManager(Context context) {
        // The second argument is autoInitialize. With it set, initialize requests mark the account
        // syncable.
        super(context, true);

        this.context = context;
        Log.i("nubo.SyncAdapterImpl", "SyncAdapterImpl constructor");
    }

    /**
     * Sends the raw contacts changed since the stored sync mark and stores the next sync version
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i("nubo.SyncAdapterImpl", "onPerformSync ");
        // skip unnecessary calls from the service manager
        if (inProgress) {
            Log.w("nubo.SyncAdapterImpl", "onPerformSynclook like previous sync is in progress");
            return;
        }
        inProgress = true;

        timeoutTimer = new Timer();
        // The timeout is 1200000 ms, which is 20 minutes.
        timeoutTimer.schedule(new SyncTimeoutTask(this), 1200000);


        long syncVersion = 0;
        long syncMark = 0;

        try {
            // The stored state is two longs, version then mark. Missing state leaves both at 0,
            // and a short state leaves whatever it could not read at 0.
            byte[] bytesVer = ContactsContract.SyncState.get(provider, account);
            if (bytesVer != null) {
                DataInputStream ds0 = new DataInputStream(new ByteArrayInputStream(bytesVer));
                try {
                    syncVersion = ds0.readLong();
                    syncMark = ds0.readLong();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("nubo.SyncAdapterImpl", "SyncState syncVersion " + syncVersion );
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //do nothing if there is no connection
        OutputStreamManager mgr = OutputStreamManager.getInstance();
        // With no stream, the flag and the timer are reset here, so a later sync can run.
        if (mgr.mOutputStream == null) {
            inProgress = false;
            timeoutTimer.cancel();
            return;
        }

        // main process to get data and send it

        byte[] bytesRawContacts;
        // The raw block is built while holding ContactManager.lock.
        synchronized (ContactManager.lock) {
            bytesRawContacts = ContactManager.getRawBlock(context, syncMark);
        }

        Log.e("nubo.SyncAdapterImpl", "!!!!!!!!!!!!!!!!!!!!!!!");
        Log.e("nubo.SyncAdapterImpl", "performUplSync. buf length=" + bytesRawContacts.length + ", ver: " + syncVersion + ", mark: " + syncMark);
        Log.e("nubo.SyncAdapterImpl", "!!!!!!!!!!!!!!!!!!!!!!!");
        // A block of exactly 4 bytes is treated as having nothing to send.
        if (bytesRawContacts.length != 4) {
            ByteArrayOutputStream werq = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(werq);
            try {
                // Message layout is int 0, mark, version, block length, then the block. For
                // example, a 100-byte block gives 4+8+8+4+100 = 124 bytes.
                ds.writeInt(0);
                ds.writeLong(syncMark);
                ds.writeLong(syncVersion);

                ds.writeInt(bytesRawContacts.length);
                ds.write(bytesRawContacts, 0, bytesRawContacts.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mgr.sendCmd((byte) 61, clientId, new Object[]{werq.toByteArray()});

            // list of raw contacts has been sent -> need to update sync state
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ds1 = new DataOutputStream(bytes);
            // The version goes up only after a block was sent. The mark is written back unchanged.
            syncVersion++;
            try {
                ds1.writeLong(syncVersion);
                ds1.writeLong(syncMark);
                Log.i("nubo.SyncAdapterImpl", "onPerformSync set ver: " + syncVersion + ", mark: " + syncMark);
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] bytesVer = bytes.toByteArray();
            try {
                ContactsContract.SyncState.set(provider, account, bytesVer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // This returns with inProgress still true and the timer still running.
            return;
        }
        inProgress = false;
        timeoutTimer.cancel();
    }
}
