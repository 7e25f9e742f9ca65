/*
 * Runnable that starts fingerprint authentication and routes the result to callbacks that report
 * it under requestCode. A missing FingerprintManager or an ungranted USE_FINGERPRINT permission
 * only logs a message. Otherwise it makes sure the KeyStoreHelper singleton and a cipher exist,
 * creating a key once if the first cipher comes back null. Without useCryptoPrompt, it
 * authenticates with a null-cipher CryptoObject and FingerprintCryptoCallback, and shows no
 * dialog. With useCryptoPrompt, it shows a MaterialDialog. The dialog's dismiss listener uses
 * one-element arrays shared with the callbacks to cancel the handler, and reports status 3 while
 * the shared flag is still true.
 */
package app.client.support;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.client.support2.FingerprintAuthHandler;
import app.client.support2.KeyStoreHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import javax.crypto.Cipher;

public final class FingerprintAuthenticateTask implements Runnable {
    public final NuboClientActivity activity;
    public final boolean useCryptoPrompt;
    public final int requestCode;
    public final String dialogTitle;

    public FingerprintAuthenticateTask(NuboClientActivity activity, boolean useCryptoPrompt, int requestCode, String title) {
        this.activity = activity;
        this.useCryptoPrompt = useCryptoPrompt;
        this.requestCode = requestCode;
        this.dialogTitle = title;
    }

    @Override
    public final void run() {
        // msg is set only in the two failure branches; the main branch returns before the log
        // call.
        String msg;

        if (activity.fingerprintManager == null) {
            msg = "authenticateNuboApp, FingerPrint is null";
        } else if (activity.checkSelfPermission("android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            msg = "user needs to accept permission";
        } else {
            // Having no enrolled fingerprints only shows an informational dialog; authentication
            // still goes ahead.
            if (!activity.fingerprintManager.hasEnrolledFingerprints()) {
                (new MaterialDialog.Builder(activity)).content(R.string.no_fingerprint_registered).iconRes(R.drawable.ic_fp_40px).neutralText(android.R.string.ok).show();
            }

            // The singleton is created from the application context, so it holds no reference to
            // the activity.
            if (KeyStoreHelper.instance == null) {
                KeyStoreHelper.instance = new KeyStoreHelper(activity.getApplicationContext());
            }

            KeyStoreHelper keyStoreHelper = KeyStoreHelper.instance;
            // A new cipher is created on every run, replacing the one from any earlier run.
            keyStoreHelper.cipher = keyStoreHelper.createCipher();

            // Only one retry is made after creating the key. The second cipher is not checked, and
            // is used as it is even if null.
            if (keyStoreHelper.cipher == null) {

                /** create the key once and try again *****/
                keyStoreHelper.createKey();
                keyStoreHelper.cipher = keyStoreHelper.createCipher();
            }

            if (!this.useCryptoPrompt) {
                final FingerprintCryptoCallback cryptoCallback = new FingerprintCryptoCallback(this);
                // This path passes a CryptoObject with a null cipher, so the cipher prepared above
                // is not used here.
                new FingerprintAuthHandler(activity.getApplicationContext(), cryptoCallback).startAuthentication(new FingerprintManager.CryptoObject((Cipher) null));
            } else {
                final FingerprintAuthCallback authCallback = new FingerprintAuthCallback(this);
                FingerprintManager.CryptoObject cryptoObj = new FingerprintManager.CryptoObject(keyStoreHelper.cipher);

                /***** Display material dialog for Fingerprint authentication ****/

                final FingerprintAuthHandler[] dialogHolder = {null};
                // One-element arrays let the dismiss listener and the callback created below share
                // mutable state with this method. dismissedFlag starts as true, so a dismissal
                // reports status 3 unless something clears the flag first.
                final boolean[] dismissedFlag = {true};

                final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                        .title(dialogTitle)
                        .content(R.string.fingerprint_hint)
                        .iconRes(R.drawable.ic_fp_40px)
                        .negativeText(android.R.string.cancel)
                        .dismissListener(new FingerprintDismissListener(activity, dialogHolder, dismissedFlag, requestCode))
                        .build();

                TextView contentView = dialog.getContentView();
                ImageView iconView = dialog.getIconView();
                // DismissingCallback receives the flag, the reporting callback and the dialog,
                // linking the authentication result to the dialog.
                DismissingCallback cbdismiss = new DismissingCallback(dismissedFlag, authCallback, dialog);
                FingerprintAuthHandler helper = new FingerprintAuthHandler(activity, iconView, contentView, cbdismiss);

                // The helper is stored only after it is created. A dismissal before this point
                // finds null and skips the cancel.
                dialogHolder[0] = helper;

                // Authentication starts before the dialog is shown.
                helper.startAuthentication(cryptoObj);
                dialog.show();

            }
            return;
        }

        Log.d("nubo.NuboClientActivity", msg);
    }
}
