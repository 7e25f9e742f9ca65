/*
 * A Runnable whose UiContext must hold an Activity. When mIsHidden is true it shows the search
 * button and removes the menu button, when false it does the reverse, and it then redraws the
 * image view.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.taldalio.login.R;

public final class ButtonVisibilityTask implements Runnable {
    public final UiContext mUiContext;
    public final boolean mIsHidden;
    public final WallpaperManager mWallpaperManager;

    public ButtonVisibilityTask(UiContext uiContext, boolean isHidden, WallpaperManager wallpaperMgr) {
        this.mUiContext = uiContext;
        this.mIsHidden = isHidden;
        this.mWallpaperManager = wallpaperMgr;
    }

    /**
     * GONE rather than INVISIBLE, so the removed button also gives up its layout space; since run
     * changes views, it belongs on the UI thread.
     */
    @Override
    public final void run() {
        ((Activity)this.mUiContext.context).findViewById(R.id.button_search).setVisibility(this.mIsHidden ? View.VISIBLE : View.GONE);
        ((Activity)this.mUiContext.context).findViewById(R.id.button_menu).setVisibility(this.mIsHidden ? View.GONE : View.VISIBLE);

        ((Activity)this.mUiContext.context).findViewById(R.id.image).invalidate();
    }
}
