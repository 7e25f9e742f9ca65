/*
 * Hosts a remote window's content in an Android PopupWindow. show2 builds a transparent
 * RelativeLayout holding a NuboContentView, only on its first call, and records the window and
 * process ids. setWidth and setHeight only store a size, which updateVisibility later applies
 * before showing the popup at the anchor the first time. popupWindowUpdate hands new geometry from
 * the calling thread to the UI thread through the shared PopupUpdater and blocks until that has
 * run. The initialized and shown flags gate dismiss and updateVisibility, so show2 has to run
 * first for them to do anything.
 */
package app.lorsatra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taldalio.client.NuboClientActivity;

import app.client.support.ActivityLock;
import app.client.support.WindowType;
import panel.ContentView;
import panel.KeyEventListener;
import panel.NuboContentView;

public final class ClientPopupWindow extends PopupWindow implements PopupWindowHost {

	public NuboContentView nuboView = null;
	public RelativeLayout container = null;
	public final Context context;
	public final View anchorView;
	public int offsetX;
	public int offsetY;
	public boolean initialized = false;
	public boolean shown = false;
	public final int inputMode;
	public int width = 0;
	public int height = 0;
	public int nuboWndId = -1;
	public int wndId = -1;
	/**
	 * Lets PopupUpdater reach this popup's PopupWindow.update through a field.
	 */
	public final ClientPopupWindow self = this;
	public int processId = 0;
	public int zOrder = -1;
	/**
	 * Used both as the task posted to the UI thread and as the monitor that popupWindowUpdate
	 * waits on.
	 */
	public final PopupUpdater updater = new PopupUpdater(this);
	/**
	 * Geometry staged by popupWindowUpdate in unscaled units for PopupUpdater to read; updateFlag
	 * holds the sizeChanged argument.
	 */
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	public boolean updateFlag;

	public boolean isFloating() {
		return false;
	}
	
	public int getZOrder() {
		return this.zOrder;
	}
	
	public ClientPopupWindow( Context context, View anchorView, int offsetX, int offsetY, int inputMode ) {
		super(context);
		this.context = context;
		this.anchorView = anchorView;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.inputMode = inputMode;
	}

	public ContentView getTouchHandler() {
		return this.nuboView;
	}

	/**
	 * Returns true only when the container has a parent and the root view's window layout params
	 * lack FLAG_NOT_TOUCHABLE. A null parent, before the popup is shown, gives false.
	 */
	public boolean isAttachedToWindow() {
		ViewParent parent = this.container.getParent();
		if(parent == null){
			return false;
		}
		View view = (View) parent;
		
		// The cast assumes the root view was added to a window with WindowManager.LayoutParams.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) this.container.getRootView().getLayoutParams();
		if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {

			return true;
		}
		return false;
	}

	/**
	 * Does nothing before show2 or while not shown. Clearing shown makes the next updateVisibility
	 * show the popup again through showAtLocation.
	 */
	public void dismiss() {
		if (!this.initialized)
			return;
		if (this.shown == true ) {
			this.shown = false;
			super.dismiss();
		}
	}

	public RelativeLayout getContainer() {
		return this.container;
	}

	public int getWndId() {
		return this.wndId;
	}

	public int getProcessId() {
		return this.processId;
	}

	public byte getType() {
		return WindowType.POPUPWINDOW.value;
	}

	public int getNuboWndId() {
		return this.nuboWndId;
	}

	/**
	 * Visible means the container has a parent whose own visibility is VISIBLE; updateVisibility
	 * sets that parent VISIBLE on later calls.
	 */
	public boolean isVisible() {
		ViewParent parent = this.container.getParent();
		if(parent == null){
			return false;
		}
		View view = (View) parent;
		
		if ( view.getVisibility() == View.VISIBLE ) {
			return true;
		}
		return false;
	}

	/**
	 * Overrides PopupWindow.setHeight to only store the value. updateVisibility passes it on
	 * through super.setHeight, and a zero in either dimension keeps the popup from being shown.
	 */
	public void setHeight(int value) {
		this.height = value;
	}

	public void setWidth(int value) {
		this.width = value;
	}

	/**
	 * Keeps the content view's id in step once show2 has created it; before that only the field
	 * changes.
	 */
	public void setWndId(int value) {
		this.wndId = value;
		if (this.nuboView != null) {
			nuboView.setWndId(value);
		}
	}

	/**
	 * Runs its body only on the first call; later calls are ignored even with different ids.
	 * isVisible and isAttachedToWindow inspect the container built here, so they need this call
	 * first.
	 */
	public void show2(KeyEventListener keyEventListener, int processId, int wndId, int nuboWndId, boolean floating, final ContentView parentContentView, int windowFlags) {
		if (!initialized) {
			nuboView = new NuboContentView(context);
			this.shown = false;
			this.wndId = -1;
			
			nuboView.recycleBitmap();
			final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nuboView.setLayoutParams(params);
			nuboView.setFocusable(true);
			nuboView.setFocusableInTouchMode(true);
			// keep the content view background transparent
			nuboView.setBackgroundColor(Color.TRANSPARENT);

			this.nuboWndId = nuboWndId;
			this.wndId = wndId;
			
			nuboView.setNuboWndId(nuboWndId);
			nuboView.setWndId(wndId);
			
			nuboView.setProcessId(processId);

			
			nuboView.setITouchKeyEvent(keyEventListener);
			
			this.processId = processId;
			
			container = new RelativeLayout(context);
			container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.setVisibility(View.VISIBLE);
			container.addView(nuboView);
			this.setContentView(container);
			
			nuboView.setVisibility( View.VISIBLE );
			
			// Only 0 to 2 are passed on, the range of PopupWindow's input method modes; any other
			// value leaves the default mode.
			if (this.inputMode >= 0 && this.inputMode <= 2) {
				this.setInputMethodMode(this.inputMode);
			}

			initialized = true;
			this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}


	public void setZOrder(int zOrder) {this.zOrder = zOrder;
		
	}

	/**
	 * With a non-zero size, the first call applies the size and shows the popup; later calls only
	 * make the popup's parent visible and redraw. A position reported by the content view wins
	 * over the stored offset: positionX 0 with offsetX 15 shows at x 15, while positionX 40 shows
	 * at x 40 and also becomes the stored offset.
	 */
	public void updateVisibility(boolean takeFocus) {
		if(initialized){
			final View placementView = anchorView;
			
			if (placementView != null) {
				if(width!=0 && height!=0){
					super.setWidth(width);
					super.setHeight(height);

					
					if(!this.shown){
						this.shown =true;
						this.offsetX = nuboView.positionX != 0 ? nuboView.positionX : this.offsetX;
						this.offsetY = nuboView.positionY != 0 ? nuboView.positionY : this.offsetY;
						
						// NO_GRAVITY makes the offsets count from the top-left of the anchor's
						// window.
						showAtLocation(placementView, Gravity.NO_GRAVITY, this.offsetX, this.offsetY);
					} else if(this.shown==true && this.nuboView !=null) {

						final View myParentView = (View) this.getContentView().getParent();
						myParentView.setVisibility( View.VISIBLE);

						nuboView.invalidate();
					}
				}
				else {// no size yet: wake the thread waiting on the graphics lock
					ActivityLock lock = NuboClientActivity.graphicsLock;
					synchronized (lock) {
						lock.notify();
					}
				}
			}
		}

		// initialized is checked before nuboView is used, since nuboView is null until show2 has run.
		if ( takeFocus && initialized && shown && !nuboView.isFocused() ) {
			final View topView = this.nuboView;
			if ( topView != null ) {
				topView.requestFocus();
			}
		}
	}
	
	/**
	 * Posts the updater to the UI thread and waits on it until PopupUpdater.run notifies. wait
	 * releases the updater's monitor, which lets the synchronized run method take it. If
	 * interrupted, the stack trace is printed and the method returns.
	 */
	public void popupWindowUpdate(boolean sizeChanged, int x, int y, int width, int height){	
		
		// Values are stored before posting so the UI thread reads this call's geometry.
		popupX = x;
		popupY= y;
		popupWidth=width;
		popupHeight=height;
		updateFlag=sizeChanged;

		try {
			synchronized(this.updater){
				Activity activity = (Activity) this.context;
				activity.runOnUiThread(updater);
				this.updater.wait();
			
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
