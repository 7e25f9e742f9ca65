/*
 * Draws a density-scaled bitmap, cropped once if a crop was requested, and moves touch coordinates
 * up by the display cutout and, for newer revisions, the status bar. onDraw notifies
 * NuboClientActivity.renderLock on every call, whether or not a frame was ready, so a thread
 * waiting on that lock is released.
 */
package panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support.DeviceParams;

public final class NuboContentView extends ViewPanel {

    public final Matrix matrix2 = new Matrix();

    /**
     * When both crop sizes are positive, the next setBitmap copies that region and then clears
     * them, so a crop applies to one bitmap only.
     */
    public int cropWidth, cropHeight, cropY, cropX;
    public final int cutOutTop;
    public int statusBarHeight = 0;
    // Screen position for the popup's first show; 0 keeps the popup's own offset.
    public int positionX, positionY;

    public NuboContentView(Context context) {
        super(context);
        cutOutTop = DeviceParams.getInstance(getContext().getApplicationContext()).cutOutTop;
        statusBarHeight = getStatusBarHeight();
        Log.i("nubo.PopupContentView", "NuboPopupContentView: cutOutTop=" + this.cutOutTop + ", statusBarHeight=" + this.statusBarHeight);
        float f2 = NuboClientActivity.density;
        // For example, density 2 draws a 100-pixel-wide bitmap 200 pixels wide.
        this.matrix2.setScale(f2, f2);
    }

    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform dimension can't be found.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!frameReady) {
            synchronized (NuboClientActivity.renderLock) {
                NuboClientActivity.renderLock.notify();
            }
            return;
        }
        if (!frameReady) {
            return;
        }
        // Clearing the flag means each ready frame is drawn once; later redraws only notify the
        // lock.
        frameReady = false;

        if (bitmap != null) {
            drawBackground(canvas);
            canvas.drawPaint(paint);
            canvas.drawBitmap(bitmap, matrix2, null);
        } else if (softKeyboardOn) {
            // If there is no bitmap but the keyboard is showing
            drawBackground(canvas);
        }

        synchronized (NuboClientActivity.renderLock) {
            NuboClientActivity.renderLock.notify();
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // For revision 400 and later, rawY 300 with cutout 80 and status bar 60 becomes 160; older
        // revisions give 220. The event is always consumed.
        if (com.taldalio.api.ClientApp.getCachedRevision() >= 400) {
            // cutOutTop + statusBar
            rawY -= (float) this.cutOutTop;
            rawY -= (float) this.statusBarHeight;
        } else {
            // only cutOutTop
            rawY -= (float) this.cutOutTop;
        }
        event.setLocation(rawX, rawY);
        super.onTouch(v, event);
        return true;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (cropHeight > 0 && cropWidth > 0) {
            try {
                this.bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, null, false);
            } catch (OutOfMemoryError e) {
                Log.e("nubo.PopupContentView", "readFullBitmap e=", e);
            }
            cropHeight = 0;
            cropWidth = 0;
            return;
        }
        this.bitmap = bitmap;
    }
}
