/*
 * Runs a fingerprint scan through FingerprintManager and turns the system callbacks into
 * onSuccess, onError or onFailure on a ResultCallback. In UI mode, with an icon and a text view,
 * each result is shown first. Success is then reported 1300 ms later and an error 1600 ms later,
 * through posted runnables. In headless mode, with no views, success and error go straight to the
 * callback. cancelAuthentication sets a flag so that an error arriving after the app's own cancel
 * is ignored, and startAuthentication clears it for the next scan.
 */
package app.client.support2;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.login.R;

import app.client.support.DismissingCallback;
import app.client.support.FingerprintCryptoCallback;

public final class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Set by cancelAuthentication and cleared by each start. While it is true,
     * onAuthenticationError does nothing.
     */
    public boolean cancelled;
    public final ImageView iconView;
    public final TextView textView;
    public final FingerprintManager fingerprintManager;
    public final ResultCallback callback;
    public CancellationSignal cancelSignal;
    /**
     * A single shared instance, so removeCallbacks can withdraw a pending hint reset before a new
     * one is posted.
     */
    public final FingerprintHintResetRunnable resetHintTask = new FingerprintHintResetRunnable(this);

    /**
     * UI-mode constructor. appCallback is stored as a ResultCallback, so DismissingCallback must
     * be one.
     */
    public FingerprintAuthHandler( Context ctx, ImageView fpImage, TextView fpText, DismissingCallback appCallback ) {
        fingerprintManager = ctx.getSystemService( FingerprintManager.class );
        iconView = fpImage;
        textView = fpText;
        callback = appCallback;
    }

    /**
     * Headless constructor. With both views null, showError does nothing and results are reported
     * without delay.
     */
    public FingerprintAuthHandler( Context ctx, FingerprintCryptoCallback fpCallback ) {
        fingerprintManager = ctx.getSystemService( FingerprintManager.class );
        callback = fpCallback;
        iconView = null;
        textView = null;
    }

    /**
     * When the hardware is missing or no fingerprint is enrolled, no scan starts and no callback
     * is ever called. Passing a null handler delivers the callbacks on the main looper.
     */
    public final void startAuthentication( FingerprintManager.CryptoObject cryptoObject ) {
        if ( fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() ) {
            cancelSignal = new CancellationSignal();
            cancelled = false;
            fingerprintManager.authenticate( cryptoObject, cancelSignal,
                    0, this, null );

            if ( null != iconView ) {
                iconView.setImageResource( R.drawable.ic_fp_40px );
            }
        }
    }

    /**
     * Does nothing unless a scan was started. Nulling the signal makes a repeated call a no-op.
     */
    public final void cancelAuthentication() {
        if ( cancelSignal != null ) {
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    /**
     * Only acts when both views exist. Each call restarts the 1600 ms timer that puts the hint
     * back.
     */
    public final void showError( CharSequence error) {
        if ( null == textView || null == iconView ) {
            return;
        }

        iconView.setImageResource( R.drawable.ic_fingerprint_error );
        textView.setText( error );
        textView.setTextColor( textView.getResources().getColor(R.color.warning_color, null) );
        textView.removeCallbacks( resetHintTask );
        textView.postDelayed( resetHintTask, 1600) ;
    }


    @Override
    public final void onAuthenticationError( int errMsgId, final CharSequence errString ) {
        if ( !cancelled ) {
            showError( errString );
            if ( null != iconView ) {
                // UI mode reports onFailure after the error has been on screen. Headless mode
                // reports onError immediately.
                iconView.postDelayed( new ErrorDismissRunnable(this), 1600);

            } else {
                // Headless errors carry the system message as a String.
                callback.onError( errString.toString() );
            }
        }
    }

    @Override
    public final void onAuthenticationHelp( int helpMsgId, CharSequence helpString ) {
        // Help messages are shown only in UI mode and do not end the scan or reach the callback.
        showError( helpString );
    }

    @Override
    public final void onAuthenticationFailed() {
        // A rejected finger leaves the scan running. The callback is not called, and in headless
        // mode nothing happens.
        if ( null != iconView ) {
            showError( iconView.getResources().getString(R.string.fingerprint_not_recognized) );
        }
    }

    @Override
    public final void onAuthenticationSucceeded( FingerprintManager.AuthenticationResult result) {
        // In headless mode, success is reported at once.
        if ( null == textView || null == iconView ) {
            callback.onSuccess();
            return;
        }

        // Withdraws a pending hint reset so it cannot overwrite the success message during the
        // 1300 ms delay.
        textView.removeCallbacks( resetHintTask );
        iconView.setImageResource( R.drawable.ic_fingerprint_success );
        textView.setTextColor( textView.getResources().getColor(R.color.colorAccent, null) );
        textView.setText(textView.getResources().getString(R.string.fingerprint_success));

        iconView.postDelayed( new FingerprintSuccessRunnable(this), 1300);
    }
}
