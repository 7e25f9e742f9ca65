/*
 * Turns an action string and notification fields into an object that the notification list can
 * show or match for removal. "ADD", "CANCEL" and "CANCEL_ALL" map to actionType 1, 2 and 3; any
 * other action leaves actionType at 0 and sets nothing else. ADD fills the id, package, title and
 * text and decodes an icon chosen by package name. CANCEL fills only the id and package, which is
 * enough for matching, and CANCEL_ALL fills neither. The action must not be null, and packageName
 * must not be null for ADD or CANCEL.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldalio.login.R;
import com.taldalio.util.Log;

public final class PlatformNotification
{
    public String packageName;
    public String title; 
    public String summary;
    public String text; 
    public Bitmap smallIcon = null;
    public int notificationId;
    public int actionType;

    public PlatformNotification(final String action, final String title, final String text, final String packageName, final Context context)
    {		
        if((action.equals("CANCEL")))
        {
            actionType = 2;
        }
        else if(action.equals("CANCEL_ALL"))
        {
            actionType = 3;
        }
        else if(action.equals("ADD"))
        {
            actionType = 1;
        }
        // For actionType 3, and for 0 when the action is unknown, no case matches, so every field
        // keeps its default.
        switch(actionType)
        {
            case 1:
            {
                try
                {
                    // The literal string "null" marks a missing package, and then notificationId
                    // stays 0. Otherwise the id is the package name's hash, so
                    // NotificationAdapter.add replaces an existing entry from the same package.
                    if(!(packageName.equals("null")))
                    {
                        try
                        {
                            notificationId = packageName.hashCode();
                        }
                        catch(final NumberFormatException e)
                        {
                            Log.e("nubo.PlatformNotif", "recieved incorrect id value", e);
                        }
                    }
                    this.packageName = packageName;
                    this.title = title;
                    this.text = text;
                    final Resources resources;
                    final int iconId;
                    // The three listed packages get their own drawable; every other package gets
                    // the default icon.
                    if(packageName.equals("com.android.email"))
                    {
                        resources = context.getResources();
                        iconId = R.drawable.email;
                    }
                    else if(packageName.equals("com.android.calendar"))
                    {
                        resources = context.getResources();
                        iconId = R.drawable.calendar;
                    }
                    else if(packageName.equals("com.taldalio.messenger"))
                    {
                        resources = context.getResources();
                        iconId = R.drawable.whatsaapnubo;
                    }
                    else
                    {
                        // use default icon for notifications
                        resources = context.getResources();
                        iconId = R.drawable.b;
                    }
                    // The bitmap is decoded on each ADD, and summary is never set here.
                    smallIcon = BitmapFactory.decodeResource(resources, iconId);
                }
                catch(final ArrayIndexOutOfBoundsException e)
                {
                    this.text = "null";
                }
                break;
            }
            case 2:
            {
                // CANCEL derives its id the same way as ADD, so it matches the entry that the
                // corresponding ADD created.
                if(!(packageName.equals("null")))
                {
                    try
                    {
                        notificationId = packageName.hashCode();
                    }
                    catch(final NumberFormatException e)
                    {
                        Log.e("nubo.PlatformNotif", "recieved incorrect id value", e);
                    }
                }
                this.packageName = packageName;
                break;
            }
        }
    }
}
