/*
 * Click handler for a button in the activity's network test dialog; networkTestDialog must be
 * non-null at click time.
 */
package app.client.support;

import android.view.View;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.NetworkTest;

import app.client.support2.GeneralUtils;

/**
 * Opens the network test screen and then dismisses the network test dialog.
 */
public final class NetworkTestClickListener implements View.OnClickListener {

    public final NuboClientActivity activity;

    public NetworkTestClickListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GeneralUtils.openScreen(activity, NetworkTest.class);
        // Dismissed only after openScreen returns, so an exception there leaves the dialog open.
        activity.networkTestDialog.dismiss();
    }
}
