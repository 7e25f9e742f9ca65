/*
 * Clears the activity's imageView bitmap, drops its drawing cache and sets it GONE; since it
 * touches a view, it must run on the UI thread.
 */
package app.client.support;

import android.view.View;

import com.taldalio.client.NuboClientActivity;

public final class HideImageTask implements Runnable {

    public final NuboClientActivity activity;

    public HideImageTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.imageView.setImageBitmap(null);
        activity.imageView.destroyDrawingCache();
        activity.imageView.setVisibility(View.GONE);
    }
}
