/*
 * Holds one remote window on a WindowsStack: the PopupWindowHost showing it and an ARGB_8888
 * bitmap with a CanvasState drawing into it. open builds the host (ClientPopupWindow for popups,
 * PanelDialog otherwise) and calls its show2. allocate, release and resize change the bitmap under
 * lock, and getBitmapNode reads it under the same lock, so it sees the bitmap either before or
 * after a change.
 */
package app.lorsatra;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import app.canvas.CanvasState;
import panel.ContentView;
import panel.KeyEventListener;
import app.client.support.WindowType;

public final class StackNode
{
    public final WindowsStack stack;
    
    public PopupWindowHost window;
    
    /**
     * Null until allocate and after release; paired with cache, which draws into the same Bitmap.
     */
    public StackNodeBitmap bitmap;
    public CanvasState cache;
    public Rect clipRect;
    /**
     * Set when resize reuses the existing bitmap, whose pixels were then erased.
     */
    public boolean dirty;
    
    public int width;
    public int height;
    
    public final Object lock;
    
    public StackNode(WindowsStack parentStack, int w, int h)
    {
        this.stack = parentStack;
        this.window = null;
        this.bitmap = null;
        this.cache = null;
        this.clipRect = null;
        this.dirty = false;
        this.lock = new Object();
        
        this.width = w;
        this.height = h;
    }
    
    /**
     * Allocates lazily at the current width and height; a second call while a bitmap exists does
     * nothing.
     */
    public final void allocate()
    {
        synchronized(this.lock)
        {
            if(this.bitmap != null) 
                return;
            
            Bitmap bitmap = WindowsStack.createBitmap(stack, this.width, this.height);
            this.bitmap = new StackNodeBitmap(bitmap);
            this.cache = new CanvasState(bitmap);
        }
    }

    public final void open(final KeyEventListener touchKeyEventListener, 
            int processId,
            final int wndId,
            final int nuboWndId,
            final byte windowType,
            final Integer anchorX,
            final Integer offsetX,
            final Integer offsetY,
            final Byte dialogFlags,
            final Integer inputMode,
            final View anchorView,
            int windowFlags)
    {
        stack.processId = processId;
        
        ContentView parentContentView = null;
        
        // The stack's bottom node, first in iteration order, supplies the parent view whose input
        // settings a new ViewPanel copies.
        if(!stack.nodes.isEmpty())
        {
            StackNode rootNode = (StackNode) stack.nodes.iterator().next();
            parentContentView = rootNode.window.getTouchHandler();
        }
        
        // ACTIVITY and DIALOG windows are opened as floating, which makes PanelDialog use a
        // TextureViewPanel; popups get false.
        boolean simple = windowType == WindowType.ACTIVITY.value || windowType == WindowType.DIALOG.value;
        
        if(windowType == WindowType.POPUPWINDOW.value)
        {
            window = new ClientPopupWindow(stack.activity,
                    anchorView,
                    offsetX,
                    offsetY,
                    inputMode);
        }
        else 
        {
            if(windowType == WindowType.ACTIVITY.value)
            {
                window = new PanelDialog(stack.activity, windowType, windowFlags);
            }
            else 
            {
                PanelDialog dialog = new PanelDialog(stack.activity, windowType, windowFlags);
                // dialogFlags is a boxed Byte and is unboxed here, so a null one for a dialog throws.
                if(dialogFlags == 1)
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                
                if(PanelDialog.statusBarHeight == 0)
                    PanelDialog.computeStatusBarHeight(stack.activity);
                
                if(!NuboParams.getInstance().screenCaptureEnabled)
                {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
                
                window = dialog;
            }
        }
        
        window.show2(touchKeyEventListener, processId, wndId, nuboWndId, simple, parentContentView, windowFlags);
    }

    /**
     * releaseBitmap blocks until every lockBitmap holder has unlocked, and the cache's canvas is
     * then detached so it keeps no reference to the recycled bitmap.
     */
    public final void release()
    {
        synchronized(this.lock)
        {
            if(this.bitmap != null)
            {
                this.bitmap.releaseBitmap();
                this.bitmap = null;
                
                this.cache.canvas.setBitmap(null);
                this.cache.bitmap = null;
                this.cache.savedFlags.clear();
                this.cache.skipClip = true;
                this.cache = null;
            }
        }
    }

    
    public final void resize(int newWidth, int newHeight)
    {
        synchronized(this.lock)
        {
            int oldWidth = this.width;
            int oldHeight = this.height;
            this.width = newWidth;
            this.height = newHeight;
            
            // a bitmap that is large enough is reused, otherwise a new one is allocated
            if(oldWidth*oldHeight >= newWidth*newHeight)
            {
                try
                {
                    // With no bitmap there is nothing to reconfigure, so one is allocated at the
                    // new size; synchronized is reentrant, so the nested calls take the lock
                    // again.
                    if(this.bitmap == null)
                    {
                        this.release();
                        this.allocate();
                        
                        return;
                    }
                    
                    // reconfigure keeps the existing allocation and throws when the new size needs
                    // more bytes than it holds; any exception falls back to release and allocate.
                    this.bitmap.bitmap.reconfigure(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                    this.bitmap.bitmap.eraseColor(Color.TRANSPARENT);
                }
                catch(Exception rex)
                {
                    Log.e("nubo.WindowsStack", "Error", rex);
                    
                    this.release();
                    this.allocate();
                    
                    return;
                }
                
                this.dirty = true;
                
                // The old CanvasState is detached, its saved flags cleared, and replaced by one
                // built on the reconfigured bitmap.
                if(this.cache != null)
                {
                    this.cache.canvas.setBitmap(null);
                    this.cache.bitmap = null;
                    this.cache.savedFlags.clear();
                    this.cache.skipClip = true;
                }
                
                
                this.cache = new CanvasState(bitmap.bitmap);
            }
            else
            {
                this.release();
                this.allocate();
            }
        }
    }

    public final StackNodeBitmap getBitmapNode()
    {
        synchronized(this.lock)
        {
            return this.bitmap;
        }
    }
}
