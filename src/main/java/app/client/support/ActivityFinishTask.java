/*
 * Runnable that, when run, passes its stored activity to NuboClientActivity.readAndSendContacts;
 * it keeps no other state.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class ActivityFinishTask implements Runnable {
    public final NuboClientActivity activity;

    public ActivityFinishTask(NuboClientActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        NuboClientActivity.readAndSendContacts(activity);
    }
}
