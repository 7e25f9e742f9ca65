/*
 * Wraps the static NuboClientActivity.setDisplayParameters call for the held activity, so the call
 * can be handed over as a Runnable.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class ClientMaintenanceTask implements Runnable {

    public final NuboClientActivity activity;

    public ClientMaintenanceTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        NuboClientActivity.setDisplayParameters(activity);
    }
}
