/*
 * Four-second countdown whose one-second ticks do nothing. When it finishes, it opens the Mgmt
 * screen from the activity of the owning EnterPasswordTouchListener, and unlike GreetingTimer it
 * sets no flag first.
 */
package app.flow;

import android.os.CountDownTimer;

import app.client.support2.GeneralUtils;
import com.taldalio.client.Mgmt;
import com.taldalio.login.EnterPasswordTouchListener;

public final class SplashTimer extends CountDownTimer {
    public final EnterPasswordTouchListener owner;

    public SplashTimer(EnterPasswordTouchListener owner) {
        super(4000, 1000);
        this.owner = owner;
    }

    @Override
    public final void onFinish() {
        GeneralUtils.openScreen(owner.activity, Mgmt.class);
    }

    @Override
    public final void onTick(long j) {
    }
}
