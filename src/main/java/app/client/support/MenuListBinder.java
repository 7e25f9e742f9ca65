/*
 * Declares no methods of its own; it only holds the activity, notification adapter and list view
 * given to its constructor.
 */
package app.client.support;

import android.widget.ListView;

import app.ui.MenuCallback;
import app.ui.NotificationAdapter;

import com.taldalio.client.NuboClientActivity;

public final class MenuListBinder implements MenuCallback {
    public final NuboClientActivity activity;
    public final NotificationAdapter notificationAdapter;
    public final ListView listView;

    public MenuListBinder(NuboClientActivity activity, NotificationAdapter notificationAdapter, ListView listView) {
        this.activity = activity;
        this.notificationAdapter = notificationAdapter;
        this.listView = listView;
    }
}
