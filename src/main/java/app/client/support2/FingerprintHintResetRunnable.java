/*
 * Puts the fingerprint prompt back in its idle state: the hint colour, the hint text and the
 * default icon. It dereferences both owner views, so it only works in UI mode, where showError
 * posts it after each error.
 */
package app.client.support2;

import com.taldalio.login.R;

public final class FingerprintHintResetRunnable implements Runnable {
    public final FingerprintAuthHandler owner;

    public FingerprintHintResetRunnable(FingerprintAuthHandler fah) {
        owner = fah;
    }

    @Override
    public void run() {
        owner.textView.setTextColor(owner.textView.getResources().getColor(R.color.hint_color, null));
        owner.textView.setText(owner.textView.getResources().getString(R.string.fingerprint_hint));
        owner.iconView.setImageResource(R.drawable.ic_fp_40px);
    }
}
