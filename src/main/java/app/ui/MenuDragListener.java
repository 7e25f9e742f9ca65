/*
 * Touch handler for the floating menu button that lets the user drag it, keeps it on screen and
 * turns a short press into a tap that toggles the menu. On down it records the starting margins
 * and the raw touch point. On move it offsets both the button's and the menu's layout params by
 * the finger's travel, clamps the button, flips it, and places the menu above or below it. On up
 * it decides between tap and drag and then saves the position. Touches are ignored while the owner
 * is not showing.
 */
package app.ui;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

public final class MenuDragListener
        implements View.OnTouchListener
{
    public final MenuBarManager menu;
    /**
     * Margins and raw screen coordinates captured on ACTION_DOWN; every move is computed from
     * these rather than from the previous move, so rounding errors do not add up.
     */
    public int startLeft;
    public int startTop;
    public float startX;
    public float startY;

    public MenuDragListener(MenuBarManager menuBarManager)
    {
        this.menu = menuBarManager;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)  {

        // Returning false lets the touch fall through to other handlers while the menu bar is
        // hidden.
        if (!(this.menu.isShowing))
        {
            return false;
        }

        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                this.startLeft = this.menu.fabLayoutParams.leftMargin;
                this.startTop = this.menu.fabLayoutParams.topMargin;
                // Raw coordinates are screen-based, so they stay stable while the view itself
                // moves under the finger.
                this.startX = event.getRawX();
                this.startY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: with a starting topMargin of 300 and a finger that moves from y=800 to
                // y=850, topMargin becomes 350.
                this.menu.fabLayoutParams.topMargin = this.startTop + (int)(event.getRawY() - this.startY);
                this.menu.fabLayoutParams.leftMargin = this.startLeft + (int)(event.getRawX() - this.startX);
                this.menu.menuLayoutParams.topMargin = this.startTop + (int)(event.getRawY() - this.startY);
                this.menu.menuLayoutParams.leftMargin = this.startLeft + (int)(event.getRawX() - this.startX);

                // Keeps the button between 0 and screenWidth minus 64dp; at density 2 on a 1080 px
                // wide screen the left margin stays within 0..952.
                if (this.menu.fabLayoutParams.leftMargin <= 0)
                {
                    this.menu.fabLayoutParams.leftMargin = 0;
                }
                else if (this.menu.fabLayoutParams.leftMargin >=  (this.menu.screenWidth - (int)(64.0F * this.menu.density)))
                {
                    this.menu.fabLayoutParams.leftMargin =  (this.menu.screenWidth - (int)(64.0F * this.menu.density));
                }
                if (this.menu.fabLayoutParams.topMargin <= 0)
                {
                    this.menu.fabLayoutParams.topMargin = 0;
                }
                else if (this.menu.fabLayoutParams.topMargin >=  (this.menu.screenHeight - (int)(64.0F * this.menu.density)))
                {
                    this.menu.fabLayoutParams.topMargin =  (this.menu.screenHeight - (int)(64.0F * this.menu.density));
                }
                // In the top eighth of the screen (above 240 px on a 1920 px screen) the button is
                // turned upside down and the menu goes below it, 60dp down on tablets and 45dp on
                // phones; anywhere else the menu sits 56dp above the button.
                if (this.menu.fabLayoutParams.topMargin < this.menu.screenHeight / 8)
                {
                    this.menu.fab.setRotation(180.0F);
                    if (this.menu.isTablet)
                    {
                        this.menu.menuLayoutParams.topMargin = (Math.abs(this.menu.fabLayoutParams.topMargin) + (int)(60.0F * this.menu.density));
                    }
                    else
                    {
                        this.menu.menuLayoutParams.topMargin = (Math.abs(this.menu.fabLayoutParams.topMargin) + (int)(45.0F * this.menu.density));
                    }
                }
                else
                {
                    this.menu.fab.setRotation(0.0F);
                    if (this.menu.isTablet)
                    {
                        this.menu.menuLayoutParams.topMargin = (Math.abs(this.menu.fabLayoutParams.topMargin) - (int)(56.0F * this.menu.density));
                    }
                    else
                    {
                        this.menu.menuLayoutParams.topMargin = (Math.abs(this.menu.fabLayoutParams.topMargin) - (int)(56.0F * this.menu.density));
                    }
                }
                // The button's view is laid out again with its new params, and the menu follows
                // through repositionMenu.
                this.menu.parentView.updateViewLayout(this.menu.fabView, this.menu.fabLayoutParams);
                MenuBarManager.repositionMenu(this.menu);
                return true;
            case MotionEvent.ACTION_UP:
                // A release that ends within 10 px of the start on both axes counts as a tap, for
                // example dx 6 and dy -4; the distances come from the clamped margins, not from
                // raw finger travel.
                float dx = this.menu.fabLayoutParams.leftMargin - this.startLeft;
                float dy = this.menu.fabLayoutParams.topMargin - this.startTop;
                if ((Math.abs(dx) < 10.0F) && (Math.abs(dy) < 10.0F)) {
                    // A tap closes an open menu; otherwise it opens the menu.
                    if (this.menu.menuLayout.getVisibility() == View.VISIBLE) {
                        this.menu.hideMenuItems();
                    } else {
                        if (this.menu.isShowing) {
                            this.menu.menuLayout.setVisibility(View.VISIBLE);

                            // A non-empty hideAppPackageName hides both the home and the
                            // recent-apps buttons.
                            String pkg = NuboParams.getInstance().hideAppPackageName;
                            Log.e("vela.MenuBarManager", "showStatusBar. hidePackageName: '"+pkg+"'");

                            if (TextUtils.isEmpty(pkg)) {
                                this.menu.homeButton.setVisibility(View.VISIBLE);
                                this.menu.recentAppsButton.setVisibility(View.VISIBLE);
                            }
                            else {
								Log.e("vela.MenuBarManager","showStatusBar. hide home button");
                                this.menu.homeButton.setVisibility(View.GONE);
                                this.menu.recentAppsButton.setVisibility(View.GONE);
                            }

                            // Centering waits for the next layout pass, because the menu's width
                            // is only known once it has been measured after it became visible.
                            ViewTreeObserver vto = this.menu.menuLayout.getViewTreeObserver();
                            if (vto.isAlive()) {
                                vto.addOnGlobalLayoutListener(new CenterLayoutListener(this.menu));
                            }
                        }
                        // The auto-hide countdown starts only when the owner is enabled.
                        if (this.menu.enabled) {
                            this.menu.autoHideTimer.start();
                        }
                    }
                }
                // The position is saved on every release, whether it was a drag or a tap.
                this.menu.saveFabPosition();
                return true;
        }
        return false;
    }
}
