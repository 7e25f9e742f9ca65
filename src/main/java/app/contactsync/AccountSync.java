package app.contactsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.taldalio.util.Log;

public abstract class AccountSync {

    /**
     * Create an account for the application.
     * Does nothing if the account already exists.
     * This account would be used to signal and coordinate the sync adapter.
     */
    public static void createAccount(Context context) {

        Log.i("nubo.GenericAccountService", "Account getAccount");
        String accountName = "Personal synced";
        String accountType = "com.taldalio.login.auth";

        Account account = new Account(accountName, accountType);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so the account is
        // marked syncable only when it is first created.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            Log.d("nubo.SyncUtils", "Created new Account: name: " + account.name + ", type: " + account.type);
            // Inform the system that this account is syncable
            ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
        }
    }

    /**
     * Trigger sync for the application.
     */
    public static void triggerRefresh() {
        Log.i("nubo.SyncUtils", "!!!!! triggerRefresh");
        Bundle b = new Bundle();
        // A manual sync ignores backoff and the sync settings. An expedited sync is placed ahead
        // of other queued syncs.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        Log.i("nubo.GenericAccountService", "Account getAccount");
        // The name and type must equal those used in createAccount, or the request targets an
        // account that does not exist.
        ContentResolver.requestSync(
                new Account("Personal synced", "com.taldalio.login.auth"), // Sync account
                "com.android.contacts",                   // Content authority
                b);                                       // Extras
    }
}
