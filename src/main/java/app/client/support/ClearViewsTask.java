/*
 * Removes every child view from the activity's frameLayout when run, and does nothing if that
 * layout has not been set yet.
 */
package app.client.support;

import android.view.ViewGroup;

import com.taldalio.client.NuboClientActivity;

public final class ClearViewsTask implements Runnable {

    public final NuboClientActivity activity;

    public ClearViewsTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ViewGroup group = activity.frameLayout;
        if (group != null) {
            group.removeAllViews();
        }
    }
}
