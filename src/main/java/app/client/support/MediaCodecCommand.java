/*
 * Attaches a MediaDecoder to the surface identified by surfaceId and surfaceKey, then opens a
 * channel for processId and codecIdx. run polls the activity's SurfaceManager until the surface
 * exists or the retries run out. It starts the decoder at once when the surface is ready;
 * otherwise it leaves a SurfaceReadyTask on the surface to start it later.
 */
package app.client.support;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.media.MediaDecoder;
import com.taldalio.util.Log;

import camera.CameraLogBuilder;

import surface.ClientSurfaceView;
import surface.SurfaceManager;

import java.util.HashMap;

public final class MediaCodecCommand implements Runnable {
    public final NuboClientActivity activity;
    public final int surfaceId;
    public final long surfaceKey;
    public final MediaDecoder decoder;
    public final int processId;
    public final int codecIdx;

    public MediaCodecCommand(NuboClientActivity activity, int surfaceId, long surfaceKey, MediaDecoder decoder, int processId, int codecIdx) {
        this.activity = activity;
        this.surfaceId = surfaceId;
        this.surfaceKey = surfaceKey;
        this.decoder = decoder;
        this.processId = processId;
        this.codecIdx = codecIdx;
    }

    @Override
    public final void run() {
        int retries = 0;
        ClientSurfaceView surface = null;
        while (true) {
            SurfaceManager surfaceManager = activity.surfaceManager;
            // Creates an empty map for this surfaceId on first use; if surfaceKey is already
            // present in that map, the run stops with an exception before the lookup.
            HashMap textureMap = (HashMap) surfaceManager.secondarySurfaces.get(surfaceId);
            if (textureMap == null) {
                textureMap = new HashMap<>();
                surfaceManager.secondarySurfaces.put(surfaceId, textureMap);
            }
            if (textureMap.get(surfaceKey) != null) {
                throw new ClassCastException();
            }
            surface = (ClientSurfaceView) activity.surfaceManager.getSurfaceMap(surfaceId).get(surfaceKey);
            if (surface != null) {
                break;
            }
            // Wait for surface to become available
            Log.e("nubo.NuboClientActivity", "MediaCodecCommand. Cannot find surface or texturee. wait...");
            retries++;
            // Allows up to 11 lookups with 100 ms sleeps between them, about one second in all;
            // after the 11th miss it logs and returns without opening the channel.
            if (retries > 10) {
                // timeout
                CameraLogBuilder.logValue(new StringBuilder("MediaCodecCommand. Cannot find surface or texture with hash: ")
                        .append(surfaceKey).append(", surfaceProcess: "), surfaceId, "nubo.NuboClientActivity");
                return;
            }
            // An interrupt only cuts the current sleep short, and polling continues.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        if (surface.surfaceReady) {
            Log.e("nubo.NuboClientActivity", "MediaCodecCommand. surface ready: " + surfaceKey + ", run init");
            // Surface is already created
            decoder.startDecoder(null, surface);
        } else {
            Log.e("nubo.NuboClientActivity", "MediaCodecCommand. surface not ready: " + surfaceKey);
            // Wait for surfaceCreated event
            surface.pendingAttach = new SurfaceReadyTask(this, surface);
        }
        activity.openChannel(processId, 1, codecIdx);
    }
}
