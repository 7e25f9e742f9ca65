/*
 * Shows one remote window's content view in a full-screen translucent Dialog. show2 must run once
 * first: it builds the view (a TextureViewPanel when floating, else a ViewPanel), wraps it in a
 * RelativeLayout container, posts a PopupShower and sets initialized, and until then show, hide
 * and dismiss return early. The back key is passed to the KeyEventListener from show2, and touches
 * in the top strip plus every up or cancel go to the activity's sharedView. Attach and detach
 * callbacks notify attachLock and dismissLock, letting dismissWait block briefly until the window
 * is gone.
 */
package app.lorsatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support2.KeyboardHeightProvider;
import panel.ContentView;
import panel.KeyEventListener;
import panel.TextureViewPanel;
import panel.ViewPanel;
import app.client.support.WindowType;

public final class PanelDialog extends Dialog implements PopupWindowHost, DialogInterface.OnKeyListener
{
	/**
	 * Created by show2 and null before it. Methods cast it to ContentView, so any view placed here
	 * must implement that type.
	 */
	public View content = null;
	public final Context context;
	public final byte windowType;
	/**
	 * True once show has been requested, until hide or dismiss; hide calls super.hide only while
	 * it is set.
	 */
	public boolean shown = false;
    public RelativeLayout container = null;
	public int nuboWndId = -1;
	public int wndId = -1;
	/**
	 * Floating flag from show2: it selects the TextureViewPanel, makes show redraw through
	 * drawFrame, and is what isFloating reports.
	 */
	public boolean simple = false;
	public boolean initialized = false;
    public KeyboardHeightProvider keyboardHeightProvider;
	/**
	 * Packed position: task id above the low nine bits and window index in them, as decoded by
	 * WindowsStack.addWindow.
	 */
	public int zOrder = 0;
    public int processId = 0;
    /**
     * dismissWait waits on this monitor and onDetachedFromWindow notifies it.
     */
    public final Object dismissLock = new Object();
    public final Object attachLock = new Object();
    public KeyEventListener touchKeyListener;
    
    /**
     * Top margin in pixels shared by all dialogs. Zero also means not computed, so when the
     * computed height is zero it is recomputed by every new dialog.
     */
    public static int statusBarHeight = 0;
    
    @Override
    public final ContentView getTouchHandler()
    {
        return (ContentView)this.content;
    }
    
    @Override
    public final int getZOrder()
	{
		return this.zOrder;
	}
    
    @Override
    public final int getProcessId()
	{
		return this.processId;
	}
    
    @Override
    public final byte getType()
    {
        return this.windowType;
    }
    
    @Override
    public final int getWndId()
    {
        return this.wndId;
    }
    
    @Override
    public final int getNuboWndId()
    {
        return this.nuboWndId;
    }
    
    @Override
    public final boolean isAttachedToWindow()
    {
        // Reports attachment by the absence of FLAG_NOT_TOUCHABLE in the window attributes, not by
        // the view's attach state.
        return (this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }
    
    @Override
    public final RelativeLayout getContainer()
    {
        return this.container;
    }
	
	@Override
	public final void setZOrder(int zOrder)
	{
		this.zOrder = zOrder;
	}
	
	public PanelDialog(Context ctx, byte windowType, int windowFlags)
	{
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.context = ctx;
		this.windowType = windowType;
		
		if(statusBarHeight == 0)
            computeStatusBarHeight(ctx);
		
		new Handler();
		
		this.setOnKeyListener(this);
		
		if((windowFlags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        {
            Log.i("nubo.PanelDialog", "FLAG_KEEP_SCREEN_ON is set");

            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays while screen
		// capture is disabled.
		if(!NuboParams.getInstance().screenCaptureEnabled)
		{
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * Reads the default display's metrics only for the density used in the pixel conversion below.
	 */
	public static void computeStatusBarHeight(Context context)
	{
        Display display;
	    
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        
        display.getMetrics(metrics);
        
        // the panel leaves room for a status bar only on older servers without a configured package name
        if(NuboParams.getInstance().isPackageNameConfigured() || ClientApp.getCachedRevision() >= 252)
        {
            statusBarHeight = 0;
        }
        else
        {
            // 45 dp in pixels, truncated: at density 2.0 this is 90, at 1.5 it is 67 (67.5
            // truncated).
            statusBarHeight = (int)(45f * metrics.density);
        }
        
        display.getRotation();
	}
	
	@Override
	public final void show()
	{
	    if(((Activity)this.context).isFinishing())
	    {
	        return;
	    }
	    
		if(!initialized) return;
		
		// Captured before shown is set: a dialog not yet showing is shown by super.show, while one
		// already showing is re-shown only if its decor view was hidden, and is then redrawn.
		boolean showing = this.isShowing();
		shown = true;
		
		if(false == showing)
		{
			super.show();
		}
		else
		{
        	if(content != null)
        	{
        		if(this.getWindow().getDecorView().getVisibility() != View.VISIBLE)
        			super.show();
        		
        		// Floating content is asked to draw its frame through drawFrame; other content is
        		// invalidated so it redraws on the next pass.
        		if(this.simple)
        		{
        			((ContentView)content).drawFrame();
        		}
        		else
        		{
        			content.invalidate();
        		}	        		
        	}

		    // Wakes any thread waiting on the content view's monitor once the dialog is known to
		    // be on screen.
		    synchronized(content)
            {
                content.notifyAll();
            }
		}
	}

	@Override
	public final void hide()
	{
		if(!initialized) return;
		
		if(shown)
		{
			shown = false;
			super.hide();
		}
	}
	
	@Override
	public final boolean isVisible()
    {
        // Tests the decor view's visibility, so a dialog hidden with hide reads as not visible
        // while isShowing is still true.
        return this.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }
	
	@Override
	public final void updateVisibility(boolean takeFocus)
	{
	    this.show();
	    
        // content is checked for null before it is dereferenced, so a call before show2 does
        // nothing here.
        if(takeFocus && content != null && !this.content.isFocused() && initialized && shown)
        {
            this.content.requestFocus();
        }
	}
	
	@Override
    public final boolean isFloating()
    {
        return simple;
    }
	
	/**
	 * Ignored: the size comes from the full-screen theme and the layout parameters set in show2.
	 */
	@Override
	public final void setWidth(int width)
	{
	}
	
	@Override
	public final void setHeight(int height)
	{
	}
	
	@Override
	public final void setWndId(int wndId)
	{
		// The content view keeps its own copy of the id, so both are updated while content exists.
		this.wndId = wndId;
		if(null != this.content)
		{
			((ContentView)this.content).setWndId(wndId);
		}
	}

    /**
     * Dismisses through Dialog.dismiss directly, skipping this class's dismiss bookkeeping, then
     * waits at most 200 ms for onDetachedFromWindow to notify; wait releases dismissLock so the
     * detach callback can take it.
     */
    public final void dismissWait() 
    {
        synchronized(dismissLock) 
        {
            super.dismiss();
            try 
            {
                dismissLock.wait(200);
            } 
            catch(InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public final void dismiss() 
    {
        // shown is cleared even when show2 never ran, before the early return.
        shown = false;
        if(!initialized) return;
        
        super.dismiss();

        // The keyboard height provider is dismissed later, from the container's queue, not inline.
        if(keyboardHeightProvider != null && this.container != null)
        {
            Runnable runnable = new PopupDismisser(this);
            this.container.post(runnable);
        }
        
        // Threads blocked on windowGoneLock are woken unless a floating dialog is still showing.
        if(!this.isShowing() || !simple)
        {
            synchronized(NuboClientActivity.windowGoneLock)
            {
                NuboClientActivity.windowGoneLock.notifyAll();
            }
        }
    }

    /**
     * Wakes one thread waiting in dismissWait once the window has been removed.
     */
    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        synchronized(dismissLock)
        {
            dismissLock.notify();
        }
    }
    
    /**
     * Wakes one thread waiting on attachLock once the window is attached.
     */
    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        synchronized (attachLock)
        {
            attachLock.notify();
        }
    }

    /**
     * Forwards the back key with this window's process and window ids to the listener from show2.
     * Every key returns true, so the Dialog's own key handling, including cancelling on back,
     * never runs.
     */
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("nubo.PanelDialog", "onKey. keyCode: " + keyCode 
                            + ", Type=" + windowType 
                            + " Process=" + processId
                            + " wndId=" + wndId
                            + " nuboWndId=" + nuboWndId
                            + " task=" + zOrder);
            
            if(null != touchKeyListener)
            {
                touchKeyListener.handleKeyEvent(processId, wndId, event);
            }
            else 
            {
                Log.e("nubo.PanelDialog", "onKey. touchKeyEventListener is null");
            }
            
            return true;
        }

        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) 
    {
        // touches above the panel belong to the shared view
        if(event.getY() < statusBarHeight)
            NuboClientActivity.sharedView.dispatchTouchEvent(event);

        // On up or cancel, a fresh ACTION_DOWN at the same coordinates and current time is sent to
        // sharedView, then recycled since MotionEvent.obtain takes it from a pool.
        switch(event.getActionMasked()) 
        {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            MotionEvent dupEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0);
            NuboClientActivity.sharedView.dispatchTouchEvent(dupEvent);
            dupEvent.recycle();
            break;
        }

        return true;
    }
    
    /**
     * This is a one-time setup. A second call on an initialized dialog returns at once. A floating
     * (simple) window uses a TextureViewPanel with the given window flags. Otherwise a
     * ViewPanel copies the input settings of the parent view.
     */
    @Override
    public final void show2(final KeyEventListener touchKeyEventListener,
            int processId,
            int wndId,
            int nuboWndId,
            boolean floating,
            final ContentView parentContentView,
            int windowFlags)
    {
        if(initialized) return;
        
        this.simple = floating;
        
        if(floating)
        {
            content = new TextureViewPanel(context, windowFlags);
        }
        else
        {
            ViewPanel panel = new ViewPanel(context);
            content = panel;
            
            // Without a parent view the ViewPanel keeps the input type, IME options, hint and
            // action label it was created with.
            if(parentContentView != null)
            {
                int inputType = parentContentView.getInputType();
                
                int imeOptions = parentContentView.getImeOptions();
                String hint = parentContentView.getHint();
                String actionLabel = parentContentView.getActionLabel();
                
                panel.inputType = inputType;
                panel.imeOptions = imeOptions;
                panel.hint = hint;
                panel.actionLabel = actionLabel;
            }
        }
        
        shown = false;
        this.wndId = -1;
        
        if(content != null)
            ((ContentView)content).recycleBitmap();
        
        // Focusable in touch mode so the requestFocus in updateVisibility can succeed while the
        // device is in touch mode.
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        
        this.nuboWndId = nuboWndId;
        this.wndId = wndId;
        
        ((ContentView)content).setNuboWndId(nuboWndId);
        ((ContentView)content).setWndId(wndId);
        ((ContentView)content).setProcessId(processId);
        ((ContentView)content).setITouchKeyEvent(touchKeyEventListener);
        this.touchKeyListener = touchKeyEventListener;

        container = new RelativeLayout(context);

        ViewGroup.MarginLayoutParams lp = null;
        
        // An ACTIVITY fills the container below a top margin of statusBarHeight; other types wrap
        // their content and the container also gets wrap-content LinearLayout params.
        if(this.windowType == WindowType.ACTIVITY.value)
        {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, statusBarHeight, 0, 0);
        }
        else 
        {
            Log.e("nubo.PanelDialog", "Add PanelDialog to DIALOG with WRAP_CONTENT..");
            
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        
        container.setVisibility(View.VISIBLE);       
        
        this.getWindow().getDecorView().setVisibility(View.VISIBLE);
        
        container.addView(content, lp);
        
        // Posted before setContentView; a view's post queue runs only once it is attached, so
        // PopupShower runs after the container is in the dialog's window.
        container.post(new PopupShower(this));
        
        setContentView(container);   

        initialized = true;
        
        this.processId = processId;
    }
}
