/*
 * When a dismiss animation ends, removes each pending dismissed item from the panel's notification
 * adapter, reports it to the activity as a CANCEL, and hides the notification button once the list
 * is empty. It reads the panel's pendingDismissals list and its callback, which must be a
 * MenuListBinder, and it empties that list at the end so the next batch starts fresh.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;

import app.client.support.MenuListBinder;

import java.io.IOException;
import java.util.Collections;

public final class DismissAnimationEndListener extends AnimatorListenerAdapter
{
    public final NotificationPanel panel;
    public final int position;

    public DismissAnimationEndListener(final NotificationPanel notificationPanel, final int dismissPosition)
    {
        super();
        panel = notificationPanel;
        position = dismissPosition;
    }

    @Override
    public final void onAnimationEnd(final Animator a)
    {
        // PendingDismiss sorts by descending position, so rows are removed from the highest index
        // down. Removing index 2 before index 5 would shift the item at 5 to 4, and the wrong row
        // would go.
        Collections.sort(panel.pendingDismissals);
        final int size = panel.pendingDismissals.size();
        final int[] dismissPositions = new int[size];
        for(int i = panel.pendingDismissals.size() - 1; i >= 0; i--)
        {
            dismissPositions[i] = panel.pendingDismissals.get(i).position;
        }

        final MenuListBinder binder = (MenuListBinder) panel.callback;
        binder.activity.notificationsDismissed = true;
        if(size > 0)
        {
            for(int i = 0; i < size; i++)
            {
                final int dismissPosition = dismissPositions[i];
                // The item is read before it is removed because its title, text and package are
                // still needed for the CANCEL report.
                final PlatformNotification item = binder.notificationAdapter.getItem(dismissPosition);
                try
                {
                    binder.notificationAdapter.remove(binder.notificationAdapter.getItem(dismissPosition));
                    final NuboClientActivity activity = binder.activity;
                    activity.processNotification("CANCEL", item.title, item.text, item.packageName, activity.getApplicationContext());
                }
                catch(final IOException e)
                {
                    e.printStackTrace();
                }
            }
            binder.listView.invalidate();
            // This is reached only after at least one removal, so the button is hidden only when
            // this batch emptied the list.
            if(binder.notificationAdapter.getCount() == 0)
            {
                ((ImageButton) binder.activity.findViewById(R.id.button_notification)).setVisibility(View.INVISIBLE);
                binder.activity.onNotificationListEmpty();
                binder.activity.notificationListEmpty = true;
            }
        }

        // Undoes the fade and slide on each dismissed row view and sets its height to the value
        // this listener was built with.
        for(final PendingDismiss pendingDismiss : panel.pendingDismissals)
        {
            // Reset view presentation
            pendingDismiss.view.setAlpha(1f);
            pendingDismiss.view.setTranslationX(0);
            final ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
            lp.height = position;
            pendingDismiss.view.setLayoutParams(lp);
        }
        // Cleared only after both loops, because both read the list.
        panel.pendingDismissals.clear();
    }
}
