/*
 * Four-second countdown with one-second ticks that do nothing. When it runs out, it clears the
 * greeting activity's shouldFinishActivity flag and opens the Mgmt screen.
 */
package app.flow;

import android.os.CountDownTimer;

import app.client.support2.GeneralUtils;
import com.taldalio.client.Mgmt;

public final class GreetingTimer extends CountDownTimer {
    public final GreetingTouchListener parent;

    public GreetingTimer(GreetingTouchListener parent) {
        super(4000, 1000);
        this.parent = parent;
    }

    @Override
    public final void onFinish() {
        this.parent.activity.shouldFinishActivity = false;
        GeneralUtils.openScreen(parent.activity, Mgmt.class);
    }

    @Override
    public final void onTick(long j) {
    }
}
