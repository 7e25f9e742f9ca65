/*
 * Registers itself for battery-changed broadcasts as soon as it is built. On each broadcast it
 * gives every ImageView in imageViews the charging or the plain battery drawable, and uses the
 * reported charge as the image level. The listeners list is only iterated here, and it ends the
 * call as soon as it holds an entry.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import com.taldalio.login.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class BatteryIconReceiver extends BroadcastReceiver
{
    public final ArrayList imageViews   = new ArrayList();
    public final ArrayList listeners = new ArrayList();

    public BatteryIconReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // Because registration happens in the constructor, views added to imageViews later are
        // first updated by the next broadcast.
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if( intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) ) {
            int level, resId = 0;

            // setImageLevel lets a level-aware drawable pick its frame from the charge level; when
            // the extra is missing the level is 0.
            level = intent.getIntExtra("level", 0);
            // Any non-zero plugged value, whatever the power source, selects the charging icon.
            if (intent.getIntExtra("plugged", 0) != 0) {
                resId = R.drawable.stat_sys_battery_charge;
            } else {
                resId = R.drawable.stat_sys_battery;
            }

            for (short i = 0, size = (short) imageViews.size(); i < size; i++) {
                ImageView iv = (ImageView) imageViews.get(i);

                iv.setImageResource(resId);
                iv.setImageLevel(level);
            }

            // No listener type is available, so any registered entry fails the cast
            Iterator iterator = listeners.iterator();
            if (iterator.hasNext()) {
                Objects.requireNonNull(iterator.next());
                throw new ClassCastException();
            }
        }
    }
}
