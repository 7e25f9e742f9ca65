/*
 * Tracks surface views by window id and object id, plus the thread each object was attached to,
 * for ClientSurfaceView, SurfaceCreator and ReattachTask. getSurfaceMap creates a window's map on
 * first use, and ClientSurfaceView removes emptied maps on detach. waitForAttached polls a view's
 * ready flag, and unlockAllCanvases posts any canvas left locked.
 */
package surface;

import android.util.SparseArray;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Lazy singleton with surface maps per window id; getInstance has no locking.
 */
public final class SurfaceManager {

	/**
	 * Window id to a HashMap from Long object id to ClientSurfaceView.
	 */
	public final SparseArray surfacesByWindow = new SparseArray();
	/**
	 * Only cleared by reset in this class.
	 */
	public final SparseArray secondarySurfaces = new SparseArray();
	public final HashMap/*HashMap<Long objectId, Integer threadId>*/ threadIdsByObjectId = new HashMap();
	public static SurfaceManager instance = null;
	
	public static SurfaceManager getInstance(){
		if(instance==null){
			instance = new SurfaceManager();
		}
		return instance;
	}
	
	/**
	 * Never returns null: a missing window gets an empty map that is stored, so later puts reach
	 * the shared map.
	 */
	public HashMap getSurfaceMap( int wndId ) {
		
		HashMap ret = (HashMap) surfacesByWindow.get(wndId);
		
		if (ret == null) {
		
			ret = new HashMap();
			surfacesByWindow.put(wndId, ret);
		}
		
		return ret;
	}
	
	/**
	 * Forgets every surface, texture map and thread id, as the session's teardown does.
	 */
	public void reset() {
		surfacesByWindow.clear();
		secondarySurfaces.clear();
		threadIdsByObjectId.clear();
	}
	
	/**
	 * Polls the view's surfaceReady flag every 100 ms. The deadline is checked after each sleep,
	 * so a view that never becomes ready returns false about 1.5 to 1.6 seconds in. The view must
	 * already be in the window's map.
	 */
	public boolean waitForAttached(int wndId, long objectId){
		long startTime = System.currentTimeMillis();
		long timeout = startTime + 1500L;
		
		while (!((ClientSurfaceView) getSurfaceMap(wndId).get(objectId)).surfaceReady){
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(System.currentTimeMillis() > timeout){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * With add false only the thread id is recorded; with add true a ReattachTask is also left on
	 * the view for surfaceChanged to run.
	 */
	public void setPendingReattach(final ClientSurfaceView surfaceView, final int threadId, final boolean add) 
	{
		final NuboClientActivity activity = NuboClientActivity.instance;
		if( add )
			surfaceView.pendingAttach = new ReattachTask( activity, surfaceView, threadId );
		
		// thread id is keyed by the surface's object id
		threadIdsByObjectId.put(surfaceView.objectId, threadId);
	}
	
	/**
	 * Walks every window's map and posts each locked canvas. lockedCanvas is cleared even when
	 * posting throws, so a failed canvas is not tried again.
	 */
	public void unlockAllCanvases()
	{
		int size = surfacesByWindow.size();
		for (int i=0; i<size; i++)
		{
			Object windowSurfaces = surfacesByWindow.valueAt(i);
			Map surfaces = (Map)windowSurfaces;
			if (surfaces != null)
			{
				Set /*Map.Entry<Long objectId, ClientSurfaceView surfaceView>*/ entries = surfaces.entrySet();
				for (Iterator iterator = entries.iterator(); iterator.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iterator.next();
					ClientSurfaceView surfaceView = (ClientSurfaceView)entry.getValue();
					if (surfaceView.lockedCanvas != null)
					{
						try 
						{ 
							surfaceView.getHolder().unlockCanvasAndPost(surfaceView.lockedCanvas.canvas); 
						}
						catch(Exception e) 
						{
							Log.v("nubo.SurfaceManager", "ERROR: Can't unlock Canvas");
						}
						surfaceView.lockedCanvas = null;
					}
				}
			}
		}
		
	}
}
