/*
 * Deferred decoder start: MediaCodecCommand stores this on a surface that is not yet ready, and
 * running it starts that command's decoder on the surface, as the immediate path does.
 */
package app.client.support;

import surface.ClientSurfaceView;

import com.taldalio.util.Log;

public final class SurfaceReadyTask implements Runnable {
    public final MediaCodecCommand surfaceTask;
    public final ClientSurfaceView surface;

    public SurfaceReadyTask(MediaCodecCommand surfaceTask, ClientSurfaceView surface) {
        this.surfaceTask = surfaceTask;
        this.surface = surface;
    }

    @Override
    public final void run() {
        Log.e("nubo.NuboClientActivity", "MediaCodecCommand. surface is now ready, init decoder");
        surfaceTask.decoder.startDecoder(null, surface);
    }
}
