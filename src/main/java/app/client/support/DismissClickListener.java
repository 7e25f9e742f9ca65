package app.client.support;

import android.view.View;

import com.taldalio.client.NuboClientActivity;

/**
 * Dismisses the network test dialog; it must not be null.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final NuboClientActivity activity;

    public DismissClickListener(NuboClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.networkTestDialog.dismiss();
    }
}
