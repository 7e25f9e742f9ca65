/*
 * Supplies rows for a list of PlatformNotification items. add keeps one entry per notificationId
 * by replacing any match, and getView inflates a new row on each call, filling the icon, title and
 * text. Long strings are shortened to 69 characters plus "...", and the shortened string is
 * written back into the item. Each row is tagged with its notification so handlers can recover it
 * from the view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldalio.login.R;

import java.util.ArrayList;

public final class  NotificationAdapter extends ArrayAdapter<PlatformNotification>
{
    public final Context context;

    public NotificationAdapter(final Context context, final ArrayList<PlatformNotification> data)
    {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public final void add(final PlatformNotification o)
    {
        // A linear scan finds an existing entry with the same id; the old entry is removed and the
        // new one is appended, so an update moves to the end of the list.
        for(int i = 0; i < getCount(); i++)
        {
            final PlatformNotification notification = getItem(i);
            if(notification.notificationId == o.notificationId)
            {
                remove(notification);
                super.add(o);
                return;
            }
        }
        super.add(o);
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent)
    {
        // convertView is not used; each call inflates a fresh row.
        final PlatformNotification noti = getItem(position);        
        final LayoutInflater inflater = LayoutInflater.from(this.context);
        final View view = inflater.inflate(R.layout.notification_list_item, parent, false);
        if(noti.smallIcon != null)
        {
            final ImageView iconView = view.findViewById(R.id.small_icon);
            final Bitmap smallIcon = noti.smallIcon;
            iconView.setImageBitmap(smallIcon);
        }
        else
        {
            ((ImageView)view.findViewById(R.id.small_icon)).setVisibility(View.INVISIBLE); 
        }

        if(noti.title != null)
        {
            // Shortening is stable across calls. A 100-character title becomes 69 characters plus
            // "..." (72 in total); on the next call those 72 characters are cut back to the same
            // 69 plus "...".
            if(noti.title.length() > 69)
            {
                final StringBuilder temp = new StringBuilder();
                temp.append(noti.title.subSequence(0, 69));
                temp.append("...");
                noti.title = temp.toString();
            }
            final TextView titleView = view.findViewById(R.id.title);
            titleView.setText(noti.title);
        }
        else
        {
            // Without a title, the summary is shown in the same title view; if both are missing,
            // the title view is hidden.
            if(noti.summary != null)
            {
                if(noti.summary.length() > 69)
                {
                    final StringBuilder temp = new StringBuilder();
                    temp.append(noti.summary.subSequence(0, 69));
                    temp.append("...");
                    noti.summary = temp.toString();
                }
                final TextView summaryView = view.findViewById(R.id.title);
                summaryView.setText(noti.summary);
            }
            else
            {
                final TextView tv = view.findViewById(R.id.title);
                tv.setVisibility(View.INVISIBLE);
            }
        }
        if(noti.text != null)
        {
            if(noti.text.length() > 69)
            {
                final StringBuilder temp = new StringBuilder();
                temp.append(noti.text.subSequence(0, 69));
                temp.append("...");
                noti.text = temp.toString();
            }
            final TextView textView = view.findViewById(R.id.text);
            textView.setText(noti.text);
        }
        else
        {
            final TextView tv = view.findViewById(R.id.text);
            tv.setVisibility(View.INVISIBLE);
        }

        // The tag lets code that receives only the row view find its notification.
        view.setTag(noti);
        return(view);
    }
}
