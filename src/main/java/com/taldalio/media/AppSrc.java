/*
 * Receives media buffers from the audio path. AudioChannelConnection passes it one RTP-wrapped
 * frame per call.
 */
package com.taldalio.media;

public interface AppSrc {
    public void addAppSrcBuffer(MediaBuffer jb);
}
