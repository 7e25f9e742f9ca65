/*
 * Creates a surface view for a remote object, places it in the window's layout, registers it and
 * restores any earlier thread attachment, then wakes threads waiting on this task. The caller
 * supplies the window's map from object id to view; a non-null threadId means the object was
 * attached before.
 */
package surface;

import android.widget.RelativeLayout;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.ui.MenuBarManager;
import app.lorsatra.PanelDialog;

import java.util.HashMap;

public final class SurfaceCreator implements Runnable{
	
	public final SurfaceManager manager;
	public final NuboClientActivity activity;
	public final int windowId;
	public final long objectId;
	public final RelativeLayout parentLayout;
	public final int width;
	public final int height;
	public final int marginLeft;
	public final int marginTop;
	public final boolean isTop;
	public final int surfaceType;
	/**
	 * Map from Long object id to view for this window, filled by run.
	 */
	public final HashMap surfaces;
	public final int visibility;
	/**
	 * Thread the object was attached to before, or null for a new object.
	 */
	public final Integer threadId;
	
	public SurfaceCreator(SurfaceManager manager,
				   NuboClientActivity activity,
				   int windowId,
				   long objectId,
				   RelativeLayout parentLayout,
				   int width,
				   int height,
				   int marginLeft,
				   int marginTop,
				   boolean isTop,
				   int surfaceType,
				   HashMap surfaces,
				   int visibility,
				   Integer threadId){		
		
		this.manager = manager;
		this.activity  = activity;
		this.windowId = windowId;
		this.objectId = objectId;
		this.parentLayout  = parentLayout;
		this.width  = width;
		this.height  = height;
		this.marginLeft  = marginLeft;
		this.marginTop  = marginTop;
		this.isTop  = isTop;
		this.surfaceType  = surfaceType;
		this.surfaces  = surfaces;
		this.visibility  = visibility;
		this.threadId  = threadId;
	}

	@Override
	public void run() {
		
		// The view is keyed by windowId (its wndId), not by the surfaceType field.
		final ClientSurfaceView surfaceView = new ClientSurfaceView(activity, windowId, objectId, parentLayout);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height);
		// Margins are shifted down by the status bar height, e.g. marginTop 100 with a 24 pixel
		// status bar places the view at 124.
		final int topOffset = PanelDialog.statusBarHeight;
		layoutParams.setMargins(marginLeft, marginTop + topOffset, 0, 0);
		Log.d("nubo.SurfaceManager", "createNewSurface. isTop: " + isTop + ", surfaceType: " + surfaceType);
		// Adding at the end puts the view above its siblings; index 0 puts it behind them.
		if(isTop){
			parentLayout.addView(surfaceView, layoutParams);
		}else{
			parentLayout.addView(surfaceView, 0, layoutParams);
		}
		
		surfaces.put(new Long(objectId), surfaceView);
		
		surfaceView.setVisibility( visibility );
		
		surfaceView.setZOrderOnTop( false );
		
		// With autoReset, started is cleared before startStatusBar runs for the new surface.
		final MenuBarManager menuBar = activity.menuBarManager;
		if (menuBar.autoReset) {
			menuBar.started = false;
		}
		menuBar.startStatusBar( activity.orientationHelper.rotation, parentLayout);
		
		// The thread id is recorded in both branches. An immediate attach happens only if
		// surfaceCreated has already marked the view ready; otherwise a ReattachTask waits for
		// surfaceChanged.
		if( threadId != null && !surfaceView.isAttached ){
			
			Log.e("nubo.SurfaceManager", "Found previous thread. Try to re-attach!");
			int threadIdTyped = threadId.intValue();
			
			if (surfaceView.surfaceReady) {
				
				manager.setPendingReattach(surfaceView, threadIdTyped, false);
				NuboClientActivity.attachSurfaceToThread(surfaceView,  windowId,  threadIdTyped);
			}
			else { // defer attachSurfaceToThread until the surface is ready
				manager.setPendingReattach(surfaceView, threadIdTyped, true);
			}
		}
		
		// notifyAll needs this task's monitor; a thread waiting on the task object resumes once
		// the view exists.
		synchronized (this) {
				notifyAll();
		}
	}      
}
