/*
 * Retry button handler for the management error view: it clears everything in frameLayout,
 * including that error view, then calls handleStateChange(true) on the owner's activity.
 */
package app.client.support;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {

    public final StartSessionCallback owner;

    public RetryClickListener(StartSessionCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.activity.frameLayout.removeAllViews();
        owner.activity.handleStateChange(true);
    }
}
