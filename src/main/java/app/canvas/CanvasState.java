/*
 * Tracks the drawing state of an Android Canvas: a clip rectangle, a matrix, a scale factor and
 * one flag per layer that says whether a plain save is pending on that layer. updateState stores a
 * new clip and matrix. It then calls restoreCanvas to undo the pending save and applyState to save
 * again and apply the scaled matrix and clip, so clip rectangles never pile up. saveLayer drops
 * the pending save before pushing a new layer and moves saveCount up. The flag at saveCount must
 * always match what is actually on the canvas stack.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.taldalio.util.Log;

import java.util.ArrayList;

public final class CanvasState
{
    public Rect clipRect = new Rect();
    public Matrix matrix = new Matrix();
    public int saveCount = 0;
    // one entry per layer: true while a canvas.save() is pending for that layer
    public final ArrayList savedFlags = new ArrayList(100);
    public Canvas canvas;
    public Bitmap bitmap = null;
    public RectF bounds = null;
    public boolean skipClip = false;
    public float scale = 1.0F;

    /**
     * Draws into the given bitmap, with bounds covering all of it. The 100 false flags let layers
     * 0 to 99 be indexed without growing the list.
     */
    public CanvasState(Bitmap bitmap)
    {
        canvas = null;
        this.bitmap = bitmap;
        canvas = new Canvas(this.bitmap);
        int w = this.bitmap.getWidth();
        int h = this.bitmap.getHeight();
        bounds = new RectF(0.0F, 0.0F, w, h);
        int iters = 100;
        for(int i = 0; i < iters; i++) {
            savedFlags.add(false);
        }
    }

    /**
     * Restores only when the current layer's flag is true, so a second call cannot pop a layer
     * pushed by saveLayer. The flag is cleared in finally, even if restore throws.
     */
    public final void restoreCanvas()
    {
        if (!savedFlags.isEmpty() && saveCount >= 0 && ((Boolean)savedFlags.get(saveCount)).booleanValue())
        {
            try
            {
                canvas.restore();
            }
            catch (Exception e)
            {
                Log.e("nubo.Canvas", "restoreCanvas. error: ", e);
            }
            finally
            {
                savedFlags.set(saveCount, Boolean.valueOf(false));
            }
        }
    }

    /**
     * Wraps a canvas supplied by the caller. skipClip is true unless draftMode is set.
     */
    public CanvasState(Canvas canvas, int width, int height, boolean draftMode)
    {
        saveCount = 0;
        bounds = null;
        scale = 1.0F;
        this.canvas = canvas;
        skipClip = !draftMode;
        bounds = new RectF(0.0F, 0.0F, width, height);
        int iters = 100;
        for(int i = 0; i < iters; i++) {
            savedFlags.add(false);
        }
    }

    /**
     * Saves at most once per layer, so a later restoreCanvas undoes only the matrix and clip set
     * here. With applyGlobal true, only that save happens. Example: scale 2 and clipRect
     * (10,20,30,40) give a clip of (20,40,60,80) and a scaled copy of the matrix, while the stored
     * fields stay unscaled.
     */
    public final void applyState(boolean applyGlobal)
    {
        if (!savedFlags.isEmpty() && saveCount >= 0 && !((Boolean)savedFlags.get(saveCount)).booleanValue())
        {
            canvas.save();
            savedFlags.set(saveCount, Boolean.valueOf(true));
        }
        if (!applyGlobal && clipRect != null && matrix != null)
        {
            Matrix m = matrix;
            Rect rect = clipRect;
            if (scale != 1.0F)
            {
                m = new Matrix(matrix);
                m.postScale(scale, scale);
                rect = new Rect(clipRect);
                // The int cast truncates, so top 5 with scale 1.5 becomes 7.
                rect.top = (int)((float)rect.top * scale);
                rect.left = (int)((float)rect.left * scale);
                rect.bottom = (int)((float)rect.bottom * scale);
                rect.right = (int)((float)rect.right * scale);
            }
            canvas.setMatrix(m);
            canvas.clipRect(rect);
        }
    }

    public final void saveLayer(Paint paint, int flags)
    {
        // Pops the pending save so the new layer sits above the base state, not above an old clip.
        restoreCanvas();
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                canvas.saveLayer(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight(), paint);
            }else{
                canvas.saveLayer(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight(), paint, flags);
            }
        }
        catch (Exception e)
        {
            Log.e("nubo.Canvas", "Canvas saveLayer error", e);
            // On failure saveCount is not advanced, which keeps the flags aligned with the real
            // stack.
            return;
        }
        // The new layer starts with no pending save. The list grows past its first 100 entries
        // when needed.
        saveCount++;
        if (saveCount >= 0 && saveCount <= savedFlags.size() - 1) {
            savedFlags.set(saveCount, Boolean.valueOf(false));
        } else {
            savedFlags.add(Boolean.valueOf(false));
        }
    }

    /**
     * Copies r and m into the existing fields, so the caller may reuse its objects. A null
     * argument leaves that field unchanged.
     */
    public final void updateState(Rect r, Matrix m)
    {
        boolean yes = false;
        if (r != null && !r.equals(clipRect))
        {
            clipRect.set(r);
            yes = true;
        }
        if (m != null && !m.equals(matrix))
        {
            matrix.set(m);
            yes = true;
        }
        // Above the base layer, a call with both values reapplies them even when they are equal.
        if (saveCount > 0 && r != null && m != null) {
            yes = true;
        }
        // reapply when the state changed, or when the base layer has no pending save yet
        if (yes || (saveCount == 0 && !savedFlags.isEmpty() && !((Boolean)savedFlags.get(saveCount)).booleanValue()))
        {
            restoreCanvas();
            applyState(false);
        }
    }
}
