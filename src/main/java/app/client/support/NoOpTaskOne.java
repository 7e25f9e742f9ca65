/*
 * run calls only getClass on the stored activity, doing nothing beyond failing on a null activity.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class NoOpTaskOne implements Runnable {

    public final NuboClientActivity activity;
    public NoOpTaskOne(NuboClientActivity activity){
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.getClass();
    }
}
