/*
 * run only calls getClass on the activity. The constructor ignores its type, density and
 * nominalWidth arguments.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class NoOpTaskThree implements Runnable {
    public final NuboClientActivity activity;
    public NoOpTaskThree(NuboClientActivity activity, int type, float density, int nominalWidth ){
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.getClass();
    }
}
