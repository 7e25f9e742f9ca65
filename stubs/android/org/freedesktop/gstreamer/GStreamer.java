/*
 * Stand-in for GStreamer for Android's org.freedesktop.gstreamer.GStreamer, which no registry serves.
 * Only init(Context), as com.taldalio.media.GstControl calls it. The real class sets up the native
 * GStreamer plugins; they are not part of this build, so the pipelines themselves can't run here.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    private static Context initializedWith;

    private GStreamer() {
    }

    /** Checks its argument and records that GStreamer was set up for this application. */
    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("GStreamer.init needs a Context");
        }
        initializedWith = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
