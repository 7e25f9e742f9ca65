/*
 * Running this task calls getClass on the activity and nothing else, so it acts only on a null
 * activity by throwing.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class NoOpTaskTwo implements Runnable {
    public final NuboClientActivity activity;
    public NoOpTaskTwo(NuboClientActivity activity){
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.getClass();
    }
}
