/*
 * Each surface callback is reported to the server as command 34 with window id, object id and a
 * state: 1 when created, 3 when changed (with the size in density-independent units), 2 when
 * destroyed. Revision 250 and up sends the object id as a long, 200 and up as an int, and older
 * revisions get nothing. surfaceCreated registers the view in SurfaceManager's map for its window,
 * and onDetachedFromWindow removes it. SurfaceManager.setPendingReattach can leave an attach task
 * on the view, which surfaceChanged runs.
 */
package surface;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.canvas.CanvasState;
import camera.CameraLogBuilder;
import camera.MessageBuilder;
import app.render.OutputStreamManager;

import java.util.HashMap;

/**
 * Surface view registered per window id and object id; reports create, change and destroy
 * events to the remote side and replays a deferred attach once the surface has a size.
 */
public final class ClientSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public final int wndId;
	public final RelativeLayout parentLayout;
	public final NuboClientActivity activity;
	public final long objectId;
	public SurfaceHolder holder = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; SurfaceCreator and waitForAttached
	 * read it to decide whether an attach can happen.
	 */
	public boolean surfaceReady = false;
	/**
	 * Attach work deferred until the surface reports a size; surfaceChanged runs it once.
	 */
	public Runnable pendingAttach = null;
	public boolean isAttached = false;
	public int threadId = 0;
	public int processId = 0;
	/**
	 * Last size reported by surfaceChanged, already divided by density.
	 */
	public int width = 0;
	public int height = 0;    
	/**
	 * A canvas held between lock and post; SurfaceManager.unlockAllCanvases posts it and clears
	 * this field.
	 */
	public CanvasState lockedCanvas = null;
	public boolean pendingSurface = false;
	/**
	 * Largest height measured so far, including any nav bar allowance; onMeasure never reports
	 * less.
	 */
	public int minHeight = 0;
	
	public ClientSurfaceView(Context context, int wndId, long objectId, RelativeLayout parentLayout)
	{
		super(context);
		activity = (NuboClientActivity)context;
		holder = this.getHolder();
		holder.addCallback(this);
		this.objectId = objectId;
		this.wndId = wndId;
		this.parentLayout = parentLayout;
	}

	/**
	 * Drops this view from its window's map and drops the whole window entry once the map is empty, so
	 * getSurfaceMap later starts a fresh map.
	 */
	@Override
	public final void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		try{
			SurfaceManager manager = SurfaceManager.getInstance();
			HashMap surfaces = (HashMap) manager.surfacesByWindow.get(wndId);
			if (surfaces != null) {
				// The key is boxed to Long to match the keys stored by surfaceCreated and
				// SurfaceCreator.
				surfaces.remove(Long.valueOf(objectId));
				if (surfaces.size() == 0) {
					manager.surfacesByWindow.remove(wndId);
				}
			}
		}catch (NullPointerException e) {
			Log.e("nubo.NuboSurfaceView", "onDetachedFromWindow "+e);
		}
	}
	
	/**
	 * Width passes through unchanged. Height gains the portrait nav bar height scaled by density
	 * and never drops below the largest value seen. Example at density 2.0 with a nav bar of 48: a
	 * 1000 pixel spec gives 1096 and raises minHeight to 1096; a later 900 spec gives 996, so 1096
	 * is kept.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int calculatedHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int finalWidth, finalHeight;
		
		if (activity.hasNavBar)
			calculatedHeight += (activity.navBarHeightPortrait * NuboClientActivity.density);
		
		if (calculatedHeight > minHeight)
		{
			minHeight = calculatedHeight;
			finalHeight = calculatedHeight;
		}
		else 
		{
			if (calculatedHeight < minHeight)
			{	
				finalHeight = minHeight;
			}
			else
			{
				finalHeight = calculatedHeight;	
			}
		}
		finalWidth = originalWidth;
		
		CameraLogBuilder.logValue(MessageBuilder.buildMessage("dbg_surface onMeasure originalWidth: ", originalWidth, ", originalHeight: ", originalHeight,
				", calculatedHeight: ").append(finalHeight).append(", mWidth: ").append(width).append(", mHeight: "), height,
				"nubo.NuboSurfaceView");
		
		this.setMeasuredDimension(finalWidth, finalHeight);
	}
	
	/**
	 * Reports the new size in density-independent units; for example, 1080 pixels at density 2.0
	 * sends 540, and the int cast drops any fraction. A pending attach runs only while the view is
	 * not attached. pendingAttach is cleared before it runs, so a nested callback cannot run it
	 * twice.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		
		int w = (int) ((float) width/NuboClientActivity.density);
		int h = (int) ((float) height/NuboClientActivity.density);
		
		Log.d("nubo.NuboSurfaceView", "dbg_surface surfaceChanged width="+w+", height="+h);
		
    	final OutputStreamManager conn = NuboClientActivity.instance.connection;
    	
    	if(conn !=null && ClientApp.getCachedRevision() >= 250){
    		conn.sendCmd((byte) 34, wndId, objectId, 3, w, h);
    	}else if(conn !=null && ClientApp.getCachedRevision() >= 200){
    		conn.sendCmd((byte) 34, wndId, (int)objectId, 3, w, h);
    	}
    	if ((pendingAttach != null) && !isAttached)
    	{
    		Log.v("nubo.NuboSurfaceView", "Running attachTo on " + this);
    		Runnable runnable = pendingAttach;
    		pendingAttach = null;
    		runnable.run();
    	}
		
		// The stored size is updated after the send and the attach, so during them the fields
		// still hold the previous size.
		this.width = w;
		this.height = h;
	}
	
	/**
	 * Registers the view under its window and marks it ready. If the view was attached before the
	 * surface went away, it clears the flag and reattaches to the recorded process and thread, but
	 * only when a thread id is set.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.e("nubo.NuboSurfaceView","dbg_surface surfaceCreated "+objectId+" real surface="+holder.getSurface()+", mIsAttached: "+isAttached);
		
		try{
			SurfaceManager.getInstance().getSurfaceMap(wndId).put(objectId, this);
		}catch(NullPointerException e){
			
		}
		surfaceReady = true;
		
		if(isAttached){
			isAttached = false;
			if (threadId != 0)
			{
				CameraLogBuilder.logValue(new StringBuilder("Re-attaching surface to process: ").append(processId).append(", threadId: "), threadId,
						"nubo.NuboSurfaceView");
				NuboClientActivity.attachSurfaceToThread(this, processId, threadId);
			}
		}
		// Keeps the surface behind its window rather than on top of it.
		this.setZOrderOnTop( false );
		OutputStreamManager conn = NuboClientActivity.instance.connection;
		if(conn !=null){
			if(ClientApp.getCachedRevision() >= 250){
				conn.sendCmd((byte) 34, wndId, objectId, 1, -1, -1);
			}else if(ClientApp.getCachedRevision() >= 200){
				conn.sendCmd((byte) 34, wndId, (int)objectId, 1, -1, -1);
			}
		}
	}

	/**
	 * Marks the surface unusable, reports state 2 and asks the activity to close video on this
	 * view. Unlike the other callbacks, both uses of the activity instance are null-checked here.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		Log.e("nubo.NuboSurfaceView", "dbg_surface surfaceDestroyed " + objectId+", mIsAttached: "+isAttached);
		
		surfaceReady = false;
		
		OutputStreamManager conn = (NuboClientActivity.instance != null) ? NuboClientActivity.instance.connection : null;
		if(conn !=null && ClientApp.getCachedRevision() >= 250){
			conn.sendCmd((byte) 34, wndId, objectId, 2, -1, -1);
		}else if(conn !=null && ClientApp.getCachedRevision() >= 200){
			conn.sendCmd((byte) 34, wndId, (int)objectId, 2, -1, -1);
		}
		
		if( NuboClientActivity.instance != null ) {

			Log.e("nubo.NuboSurfaceView", "dbg_surface surfaceDestroyed closeOpenGlVideo");
			NuboClientActivity.instance.closeOpenGlVideo(this, true, processId);
		}
	}
}
