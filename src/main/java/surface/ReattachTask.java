/*
 * Deferred attach of a surface view to a thread. SurfaceManager.setPendingReattach stores it as
 * the view's pendingAttach, and running it clears that field again.
 */
package surface;

import com.taldalio.client.NuboClientActivity;

public final class ReattachTask implements Runnable{

	public final ClientSurfaceView surfaceView;
	public final int threadId;
	
	public ReattachTask(NuboClientActivity activity,
			  	 ClientSurfaceView surfaceView,
			     int threadId){
		this.surfaceView = surfaceView;
		this.threadId = threadId;
	}

	@Override
	public void run(){
		NuboClientActivity.attachSurfaceToThread(surfaceView, surfaceView.wndId, threadId);
		surfaceView.pendingAttach = null;
	}	
}
