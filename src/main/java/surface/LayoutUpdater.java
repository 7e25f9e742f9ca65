/*
 * Applies a new visibility and then new layout params to a surface view, so both change in a
 * single step wherever the task is posted.
 */
package surface;

import android.widget.RelativeLayout;

import com.taldalio.util.Log;

public final class LayoutUpdater implements Runnable{
	
	public LayoutUpdater( RelativeLayout.LayoutParams params,
			ClientSurfaceView surfaceView,
			int visibility){
		this.params = params;
		this.surfaceView = surfaceView;
		this.visibility = visibility;
	}
	
	public final RelativeLayout.LayoutParams params;
	public final ClientSurfaceView surfaceView;
	public final int visibility;

	@Override
	public void run(){
		Log.v("nubo.SurfaceManager", "Changing dimensions to " + params.width + ",  height");
		
		surfaceView.setVisibility( visibility );
		surfaceView.setLayoutParams(params);
	}	
}
