/*
 * Counts users of a Bitmap so it is not recycled while in use: lockBitmap increments the count,
 * unlockBitmap decrements it and wakes a releaseBitmap caller waiting for zero.
 */
package app.lorsatra;

import android.graphics.Bitmap;

import com.taldalio.util.Log;

public final class StackNodeBitmap
{
    public Bitmap bitmap;
    public int lockCount = 0;
    public boolean releaseWaiting = false;

    public StackNodeBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public final synchronized Bitmap lockBitmap()
    {
        lockCount++;
        // Returns null once releaseBitmap has run, though the count still rises.
        return bitmap;
    }

    public final synchronized void releaseBitmap()
    {
        if(bitmap != null)
        {
            // wait until the last lock holder calls unlockBitmap
            if(lockCount > 0)
            {
                long startWaitTime = System.currentTimeMillis();

                releaseWaiting = true;

                try
                {
                    // wait gives up this object's monitor so unlockBitmap can enter; the bitmap is
                    // recycled even if the wait is interrupted.
                    wait();
                }
                catch(InterruptedException ie)
                {
                    Log.e("nubo.WindowsStack", "StackNodeBitmap::releaseBitmap. wait interrupted", ie);
                }

                long endWaitTime = System.currentTimeMillis();
                long dur = endWaitTime - startWaitTime;
                Log.i("nubo.WindowsStack", "StackNodeBitmap::releaseBitmap. wait time=" + dur + " ms");
            }
            
            bitmap.recycle();
            bitmap = null;
        }
    }

    public final synchronized void unlockBitmap()
    {
        lockCount--;
        // Only the decrement to zero wakes the waiting release.
        if((lockCount == 0) && releaseWaiting)
        {
            Log.i("nubo.WindowsStack", "StackNodeBitmap::unlock. isReleasedWait == true. notify");

            releaseWaiting = false;
            notify();
        }
    }
}
