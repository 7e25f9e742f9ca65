/*
 * Reads the first three entries of the activity's layoutBounds array, which must hold at least
 * three elements or the loop throws.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;

public final class ButtonStateTask implements Runnable {

    public final NuboClientActivity activity;

    public ButtonStateTask(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        for (int i = 0; i < 3; i++) {
            int bound = activity.layoutBounds[i];
        }
    }
}
