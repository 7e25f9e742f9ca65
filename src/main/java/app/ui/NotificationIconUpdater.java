/*
 * Applies one notification change to the adapter and then makes the notification button match.
 * actionType 1 appends the notification, 2 removes the first entry from the same package, 3
 * removes matching entries from that package, and any other value leaves the list alone. The
 * button is shown and clickable only while the adapter holds entries. It shows the newest entry's
 * small icon, scaled to 20x16 dp on tablets or 21x21 dp on phones, or the packaged notification
 * drawable when there is no icon.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;

import com.taldalio.api.ClientApp;
import com.taldalio.login.R;

public final class NotificationIconUpdater implements Runnable {
    public final NotificationAdapter mAdapter;
    public final PlatformNotification mNotification;
    public final UiContext mUiContext;

    public NotificationIconUpdater(UiContext uiContext, PlatformNotification notification, NotificationAdapter adapter) {
        this.mUiContext = uiContext;
        this.mNotification = notification;
        this.mAdapter = adapter;
    }

    @Override
    public final void run() {
        if (this.mNotification.actionType == 1) {
            this.mAdapter.add(this.mNotification);
        } else if (this.mNotification.actionType == 2) {
            for (int i = 0; i < this.mAdapter.getCount(); i++) {
                PlatformNotification n = this.mAdapter.getItem(i);

                if (n.packageName.equals(this.mNotification.packageName)) {
                    this.mAdapter.remove(n);
                    // Stopping at the first match removes a single entry per message.
                    break;
                }
            }
        } else if (this.mNotification.actionType == 3) {
            for (int i = 0; i < this.mAdapter.getCount(); i++) {
                PlatformNotification n = this.mAdapter.getItem(i);

                if (n.packageName.equals(this.mNotification.packageName)) {
                    this.mAdapter.remove(n);
                }
            }
        }

        // The icon comes from the newest entry, which is the last one in the adapter.
        boolean hasNotificationIcon    = this.mAdapter.getCount() != 0;
        Bitmap lastNotificationIcon = null;

        if (this.mAdapter.getCount() != 0) {
            lastNotificationIcon = this.mAdapter.getItem(this.mAdapter.getCount() - 1).smallIcon;
        }

        ImageButton b = (ImageButton)((Activity)this.mUiContext.context).findViewById(R.id.button_notification);

        b.setVisibility(hasNotificationIcon ? View.VISIBLE : View.INVISIBLE);

        if (hasNotificationIcon) {
            b.setClickable(true);
        } else {
            b.setClickable(false);
        }

        // A null icon, whether from an empty adapter or from an entry without a small icon, falls
        // back to the packaged notification drawable.
        if ( lastNotificationIcon == null) {
            b.setImageBitmap(BitmapFactory.decodeResource(((Activity)this.mUiContext.context).getResources(), R.drawable.notification));
        } else if( ClientApp.isTablet){
            try {
                // Scaled with filtering; if memory runs out, the button keeps whatever bitmap it
                // already had.
                Bitmap icon = android.graphics.Bitmap.createScaledBitmap( lastNotificationIcon, (int) DensityUtils.dpToPx(this.mUiContext.context, 20), (int) DensityUtils.dpToPx(this.mUiContext.context, 16), true );
                if( icon != null ) {
                    b.setImageBitmap(icon);
                }
            } catch( OutOfMemoryError e ) {
                e.printStackTrace();
            }

        }
        else {
            try {
                Bitmap icon = android.graphics.Bitmap.createScaledBitmap( lastNotificationIcon, (int) DensityUtils.dpToPx(this.mUiContext.context, 21), (int) DensityUtils.dpToPx(this.mUiContext.context, 21), true );
                if( icon != null ) {
                    b.setImageBitmap(icon);
                }
            } catch( OutOfMemoryError e ) {
                e.printStackTrace();
            }
        }
        // Tells views bound to the adapter to redraw after the list changed.
        this.mAdapter.notifyDataSetChanged();
    }
}
