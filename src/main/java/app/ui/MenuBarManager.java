/*
 * Builds the floating button and its pop-up menu, places both in a parent RelativeLayout at a
 * saved or default position, and stores that position per orientation in the NuboParams shared
 * preferences. startStatusBar does the work only once nuboActivity is set, isNotReady is false and
 * a parent view is known; it inflates the views, wires the listeners, clamps the position to the
 * screen and saves it. removeViews undoes this and clears isShowing, so the next start builds
 * fresh views. repositionMenu realigns the menu after the button moves.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;
import camera.CameraLog;

/* Creates and positions the floating status bar menu */
public final class MenuBarManager
{
    public static MenuBarManager instance;

    public NuboParams api = null;
    public RelativeLayout parentView = null;
    public RelativeLayout.LayoutParams fabLayoutParams = null;
    public RelativeLayout.LayoutParams menuLayoutParams = null;
    public View fabView = null;
    public View menuView = null;
    public FloatingActionButton fab;
    /**
     * Button size in pixels: 0 until startStatusBar sets it to 56 dp, for example 112 px at
     * density 2.
     */
    public int fabSize = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public final float density; // current device screen density
    /**
     * While this is true, startStatusBar returns before adding any view; this class never sets it
     * to false.
     */
    public boolean isNotReady = true;
    public NuboClientActivity nuboActivity = null;	
    public boolean isTablet = false;
    public Context context = null;
    /**
     * True from a completed startStatusBar until removeViews. It stops the views from being added
     * twice and keeps hideMenuItems away from views that do not exist yet.
     */
    public boolean isShowing = false;
    public android.widget.LinearLayout menuLayout;
    public AutoHideTimer autoHideTimer;
    public ImageButton homeButton;
    public ImageButton recentAppsButton;
    public android.widget.ImageButton aboutButton;
    /**
     * Horizontal offset in pixels between the button and the menu; 0 means not yet computed, and
     * repositionMenu fills it in on first use.
     */
    public int edgeMargin = 0;
    public final MenuClickListener clickListener = new MenuClickListener(this);
    public final MenuDragListener touchListener = new MenuDragListener(this);
    /**
     * Cleared when hideNuboApp or hideMenu is seen; after that, startStatusBar and saveFabPosition
     * return at once.
     */
    public boolean enabled = true;
    /**
     * Options of the window code that restarts the bar: with autoReset it clears pending (or
     * started, for a new surface), and with autoHide it clears visible, before calling
     * startStatusBar. Both options are off by default and nothing here reads the cleared flags.
     */
    public boolean autoReset = false;
    public boolean autoHide = false;
    public boolean pending = false;
    public boolean started = false;
    public boolean visible = false;

    public MenuBarManager()
    {
        api = NuboParams.getInstance();
        // Density is taken from the system resources, so it is known before any activity exists.
        final Resources res = Resources.getSystem();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        density = metrics.density;
        context = ClientApp.getAppContext();
    }

    /* Moves the menu so it stays aligned with the floating button */
    public static void repositionMenu(final MenuBarManager mm)
    {
        if(mm.edgeMargin == 0)
        {
            mm.edgeMargin = (int) (mm.isTablet ? 25 * mm.density : 33 * mm.density);
        }
        // Centres the menu under the button. At density 2 on a phone, edgeMargin is 66, so a
        // button at leftMargin 300 with fabSize 112 gives 300 - 66 + 56 = 290. Negative results
        // become 0.
        mm.menuLayoutParams.leftMargin = Math.max(Math.abs(mm.fabLayoutParams.leftMargin) - mm.edgeMargin + mm.fabSize / 2, 0);
        // Keeps the menu off the right edge: a 1080 px wide screen at density 2 allows at most
        // 1080 - 132 = 948. The check is skipped when the screen is narrower than two margins.
        final int maxLeftMargin = mm.screenWidth - 2 * mm.edgeMargin;
        if(mm.menuLayoutParams.leftMargin > maxLeftMargin && maxLeftMargin > 0)
        {
            mm.menuLayoutParams.leftMargin = maxLeftMargin;
        }
        mm.parentView.updateViewLayout(mm.menuView, mm.menuLayoutParams);
    }

    /* Saves the floating button position in Shared Preferences */
    public final void saveFabPosition()
    {
        if(!enabled)
            return;
        if( fabLayoutParams == null ) return;

        // Portrait and landscape use separate keys, so each orientation remembers its own spot.
        final Configuration config = context.getResources().getConfiguration();
        final boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        if( isPortrait )
        {
            // Each key is written through its own editor; commit writes synchronously before
            // returning.
            final SharedPreferences prefsX = NuboParams.getInstance().sharedPreferences;
            if (prefsX != null)
            {
                final SharedPreferences.Editor editor = prefsX.edit();
                if (editor != null)
                {
                    editor.putInt("portraitFabX", fabLayoutParams.leftMargin);
                    editor.commit();
                }
            }
            final SharedPreferences prefsY = NuboParams.getInstance().sharedPreferences;
            if (prefsY != null)
            {
                final SharedPreferences.Editor editor = prefsY.edit();
                if (editor != null)
                {
                    editor.putInt("portraitFabY", fabLayoutParams.topMargin);
                    editor.commit();
                }
            }
        }
        else
        {
            final SharedPreferences prefsX = NuboParams.getInstance().sharedPreferences;
            if (prefsX != null)
            {
                final SharedPreferences.Editor editor = prefsX.edit();
                if (editor != null)
                {
                    editor.putInt("landscapeFabX", fabLayoutParams.leftMargin);
                    editor.commit();
                }
            }
            final SharedPreferences prefsY = NuboParams.getInstance().sharedPreferences;
            if (prefsY != null)
            {
                final SharedPreferences.Editor editor = prefsY.edit();
                if (editor != null)
                {
                    editor.putInt("landscapeFabY", fabLayoutParams.topMargin);
                    editor.commit();
                }
            }
        }
    }

    /* Removes views fab and menu from parent view */
    public final void removeViews()
    {
        // There is nothing to remove unless startStatusBar finished adding the views.
        if(!isShowing) 
            return;

        if(( parentView != null ) && ( menuView != null))
        {      
            parentView.removeView(menuView);
        }
        if ((parentView != null)&&(fabView != null))
        {
            parentView.removeView(fabView);
        }

        // Nulling the views makes the next startStatusBar inflate new ones instead of reusing the
        // detached ones.
        fabView = null;
        menuView = null;

        fabLayoutParams = null;
        menuLayoutParams = null;

        isShowing = false;

        if (enabled)
        {
            // The timer is created only when enabled is true, so it is cancelled under the same
            // condition.
            if(autoHideTimer!=null)
            {
                autoHideTimer.cancel();
                autoHideTimer = null;
            }
        }

    }

    /* Hides the menu items */
    public final void hideMenuItems()
    {	
        if(!isShowing) 
            return;

        // The container is made invisible but keeps its space, while the two buttons are removed
        // from layout.
        menuLayout.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.GONE);
        recentAppsButton.setVisibility(View.GONE);
    }


    /* Inits and adds views to the parent view */
    public final void startStatusBar(int rotation,  RelativeLayout parentView)
    {		   
        // The checks run in order: disabled, no activity, either hide flag. Each stops before any
        // view is touched.
        if(!enabled)
            return;
        if (nuboActivity==null) {
            Log.e("nubo.MenuBarManager", "startStatusBar. mNuboClientActivity not initialized. aborting...");
            return;
        }
        if ( NuboParams.getInstance().hideNuboApp )
        {
            Log.i("nubo.MenuBarManager", "startStatusBar. hideNuboApp == true. aborting...");
            // Either hide flag turns the bar off for good by clearing enabled, so later calls stop
            // at the first check.
            enabled = false;
            return;
        }
        if ( NuboParams.getInstance().hideMenu )
        {
            Log.i("nubo.MenuBarManager", "startStatusBar. hideMenu == true. aborting...");
            enabled = false;
            return;
        }

        if ((this.parentView!=null)&&(parentView!=null)&&(parentView!=this.parentView))
        {
            Log.d("nubo.MenuBarManager", "re-add menu to new parent view");
            // When moving to a different parent, the views are taken out of the old one first;
            // removeViews also clears isShowing, so the bar is rebuilt below.
            removeViews();
        }
        if (parentView!=null)
        {		
            if ((this.parentView == parentView) && (fabView!=null) && (menuView!=null))
            {
                Log.d("nubo.MenuBarManager", "no need to re-create status bar. just move it to top");
                // Same parent and views still built: the views are only raised above siblings
                // added since.
                fabView.bringToFront();
                menuView.bringToFront();
                return;
            }					
            this.parentView = parentView; 
            Log.d("nubo.MenuBarManager", "add status bar to new parent view");
        }

        // A null argument keeps the previous parent. With no parent at all, or while isNotReady is
        // set, nothing is built.
        if ((isNotReady) || (this.parentView==null))
            return;

        if (isShowing)
            return; 

        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        // Valid rotations are the Surface constants 0 to 3; anything else is logged and treated as
        // ROTATION_0.
        if( (rotation < 0) || (rotation > 3) )
        {
            CameraLog.logError("startStatusBar. Illegal rotation: ", rotation, "nubo.MenuBarManager");
            rotation = 0;
        }
        // New params are made on each build because removeViews drops the old ones.
        fabLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        menuLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
        final LayoutInflater inflater = LayoutInflater.from(nuboActivity); 
        // Existing views are reused when present; after removeViews both are null and are inflated
        // again.
        if(fabView==null)
            fabView = inflater.inflate(R.layout.movingfloatingbar, null);
        if(menuView==null)
            menuView = inflater.inflate(R.layout.movingfloatingbardetails, null);
        menuLayout = (android.widget.LinearLayout) menuView.findViewById(R.id.menuLL);
        menuLayout.setRotation(0);
        fab = fabView.findViewById(R.id.fab);
        fab.setOnTouchListener(touchListener);
        fab.setRotation(0);
        homeButton = menuView.findViewById(R.id.button_home);
        homeButton.setOnClickListener(clickListener);
        recentAppsButton = menuView.findViewById(R.id.recent_apps_btn);
        recentAppsButton.setOnClickListener(clickListener);
        recentAppsButton.setOnLongClickListener(nuboActivity.recentAppsLongClickListener);
        aboutButton = menuView.findViewById(R.id.about_btn);
        aboutButton.setVisibility(View.VISIBLE);
        aboutButton.setOnClickListener(clickListener);
        int displayHeight=0;
        int displayWidth=0;
        if (nuboActivity!=null)
        { // activity
            DisplayMetrics metrics = new DisplayMetrics();
            nuboActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            displayHeight = metrics.heightPixels;
            displayWidth = metrics.widthPixels;
        }
        else 
        {
            Log.i("nubo.MenuBarManager", "startStatusBar. mNuboClientActivity is not available. Using deprecated method");
            final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }            
        Log.i("nubo.MenuBarManager", "startStatusBar. displayWidth: " + displayWidth + " displayHeight: " + displayHeight);
        screenWidth = displayWidth; 
        screenHeight = displayHeight;
        if( fabSize == 0)
        {
            // The default is 56 dp, for example 168 px at density 3.
            fabSize =  (int)(56 * density);
        }
        final Configuration config = context.getResources().getConfiguration();
        final boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        int x = -1;
        int y= -1;                   		
        // A missing key returns -1, which means no saved position. The value read is also cached
        // in the NuboParams fields; without preferences, the cached field is used as it is.
        if( isPortrait )
        {
            if (api.sharedPreferences != null)
                api.portraitFabX = api.sharedPreferences.getInt("portraitFabX", -1);
            x = api.portraitFabX;
            if (api.sharedPreferences != null)
                api.portraitFabY = api.sharedPreferences.getInt("portraitFabY", -1);
            y = api.portraitFabY;
        }
        else
        {
            if (api.sharedPreferences != null)
                api.landscapeFabX = api.sharedPreferences.getInt("landscapeFabX", -1);
            x = api.landscapeFabX;
            if (api.sharedPreferences != null)
                api.landscapeFabY = api.sharedPreferences.getInt("landscapeFabY", -1);
            y = api.landscapeFabY;
        }
        Log.i("nubo.MenuBarManager", "startStatusBar. mScreenWidth: " + screenWidth + " mScreenHeight: " + screenHeight + " x: " + x + " y: " + y + " isPortrait: " + isPortrait + " mIsTablet: " + isTablet + " rotation: " + rotation);
        if (x==-1)
        {
            if (isPortrait)
            {
                // Portrait centres the button: a 1080 px width with fabSize 168 gives 540 - 84 =
                // 456.
                x= (screenWidth/2) - fabSize/2;                          
            }
            else
            { // landscape
                // Landscape puts the button on the right or left edge depending on rotation.
                // Rotations not handled here leave x at -1, and the clamp below turns that into 0.
                if (isTablet)
                {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            x = screenWidth;
                            break;
                        case Surface.ROTATION_180:
                            x = 0;
                            break;
                    }
                } // tablet in landscape
                else
                { // phone in landscape
                    if (rotation==Surface.ROTATION_270)
                        x = screenWidth;
                    else if (rotation==Surface.ROTATION_90)
                        x = 0;
                }
            } // landscape
        }	       	
        // initial y
        if (y==-1)
        {	    	
            // Portrait places the button 56 dp above the bottom; landscape places it one button
            // size above the vertical middle.
            y = isPortrait ? screenHeight  - (int)(56 * density) : screenHeight/2- fabSize;                         
        }
        // check window coordinates (check top-left corner only)
        if (x < 0 )
        {
            x = 0;
        }
        else if (x > (screenWidth - (int)(64*density)))
        {
            // Clamps the top-left corner so that a 64 dp button stays on screen: at density 3 and
            // 1080 px wide, x = 1080 becomes 1080 - 192 = 888.
            x = screenWidth  - (int)(64*density);
        }
        if (y < 0 )
        {
            y = 0;
        }
        else if (y > (screenHeight - (int)(64*density)))
        {
            // Same bound for y: on a 1920 px tall screen at density 3, y is capped at 1728.
            y = screenHeight  - (int)(64*density);
        }

        // Both views start at the button's corner, and the menu's margins are then offset from it.
        fabLayoutParams.leftMargin = x;       
        menuLayoutParams.leftMargin = x;  
        fabLayoutParams.topMargin = y;       
        menuLayoutParams.topMargin = y; 
        // In the top eighth of the screen (y < 240 on a 1920 px screen), the button is flipped and
        // the menu opens below it, 60 dp down on tablets or 45 dp on phones. Otherwise the menu
        // sits 56 dp above the button.
        if( y < (screenHeight / 8) )
        {
            fab.setRotation(180);
            menuLayoutParams.topMargin = Math.abs(fabLayoutParams.topMargin) + (int)(isTablet ? 60 * density : 45 * density);
        }
        else
        {
            fab.setRotation(0);
            menuLayoutParams.topMargin = Math.abs(fabLayoutParams.topMargin) - (int)(56 * density);
        }
        // This is the same inset as repositionMenu's edgeMargin, but without the half-button term,
        // and it is floored at 0.
        menuLayoutParams.leftMargin = Math.max(Math.abs(fabLayoutParams.leftMargin) - (int)(isTablet ? 25 * density : 33 * density), 0);
        this.parentView.addView(fabView, fabLayoutParams);
        // The menu is added after the button, so RelativeLayout draws it on top.
        this.parentView.addView(menuView, menuLayoutParams);
        final ViewTreeObserver fabObserver = fab.getViewTreeObserver();
        // The layout listener is registered only on a live observer; otherwise the failure is
        // logged and the listener is skipped.
        if(fabObserver.isAlive() == true)
        {
            fabObserver.addOnGlobalLayoutListener(new WidthLayoutListener(this));
        }
        else
        {
            Log.e("nubo.MenuBarManager", "Tree observer for mFab is not alive");
        }
        // The bar is marked as showing only after both views are added, so removeViews and
        // hideMenuItems can rely on them.
        isShowing = true;
        if(enabled)
        {
            autoHideTimer = new AutoHideTimer(this);
        }
        // Saving here stores the clamped or default position, so the next start reads it back
        // instead of recomputing it.
        saveFabPosition();
    }
}
