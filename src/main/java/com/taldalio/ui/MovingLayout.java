/*
 * A LinearLayout that turns on its own drawing. Its constructor queries the display metrics and
 * the wallpaper manager instance but keeps neither, and setBitmap only checks for null.
 */
package com.taldalio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.ui.WallpaperManager;

import java.util.Objects;

public class MovingLayout extends LinearLayout {
	
	public MovingLayout(Context context) {
		// Passes null attrs and skips the setup done in the two-argument constructor.
		super(context, null);
	}

	public MovingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		new Handler ();
		new Paint();

		DisplayMetrics metrics = new DisplayMetrics();

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        WallpaperManager.getInstance(context.getApplicationContext());
        // LinearLayout normally skips onDraw; this turns drawing on.
        this.setWillNotDraw(false);
	}

	public void setBitmap(Bitmap currBckgnd) {
		// A null bitmap throws NullPointerException with this message.
		Objects.requireNonNull(currBckgnd, "Bitmap is null");
		currBckgnd.getWidth();
	}

	public void setTrans(float trans) {
	}

}
