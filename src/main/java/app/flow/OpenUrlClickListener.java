/*
 * Opens the link item's url with an ACTION_VIEW intent, started from the AboutDevice screen held
 * by the adapter, so the system picks an app to show it.
 */
package app.flow;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taldalio.login.AboutDeviceAdapter;

public final class OpenUrlClickListener implements View.OnClickListener {

    public final AboutDeviceAdapter adapter;
    public final LinkItem link;

    public OpenUrlClickListener(final AboutDeviceAdapter adapter, final LinkItem link) {
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public final void onClick(View v) {
        final String url = link.url;
        // The item's url must be set: it defaults to null, which Uri.parse does not accept.
        final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        adapter.device.startActivity(i);
    }
}
