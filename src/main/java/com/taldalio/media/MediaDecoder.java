/*
 * Decodes a stream of encoded audio or video packets with an Android MediaCodec on a dedicated
 * worker thread. Callers set it up with init, then startDecoder, which configures the codec (video
 * renders to the surface view's Surface; audio goes to an AudioTrack) and starts the thread.
 * Producers call queueInputBuffer and flush, which append command items to a shared queue under
 * its monitor; run takes them off one at a time and executes them against the codec. Two decoders
 * can be paired through syncDecoder, so that one holds back or drops its packets while it is ahead
 * of the other's last queued presentation time. close ends the loop, and the thread then stops and
 * releases the codec and track.
 */
package com.taldalio.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.taldalio.client.NuboClientActivity;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import surface.BaseTextureView;
import surface.ClientSurfaceView;

/**
 * Runs as a Thread, so start must be called only once per instance; startDecoder does this after
 * the codec is configured.
 */
public class MediaDecoder extends Thread {

    public String TAG = "MediaDecoder";

    /**
     * Set by init from the format's KEY_MIME; its "video/" or "audio/" prefix picks the path
     * startDecoder takes.
     */
    protected String mMime = "";
    private int mCodecIdx;
    private int mProcessId;
    private boolean mIsAudio = false;
    /**
     * Set by close; run checks it on each pass and after waits, then leaves the loop and releases
     * resources.
     */
    private boolean eosReceived;

    private static final float BUFF_SIZE_MS = 100.0f;
    private static final String VIDEO = "video/";
    private static final String AUDIO = "audio/";

    private static final int OUT_SAMPLE_RATE = 48000;

    /**
     * Created by createAudioTrack on the audio path; EOS handling releases it and sets it to null,
     * and the next decoded audio buffer creates it again.
     */
    AudioTrack mAudioTrack = null;

    /**
     * When set, the decoder whose syncPresentationTimeUs this one waits for; a value of 0 there
     * means it has not queued anything yet, and no waiting happens.
     */
    public MediaDecoder syncDecoder = null;
    /**
     * Last presentation time this decoder queued, read without locking by any decoder that names
     * this one as its syncDecoder.
     */
    public long syncPresentationTimeUs = 0;
    /**
     * Set by flush and close under the queue lock; the sync wait in run stops as soon as it is
     * true.
     */
    private boolean flushed = false;

    private MediaCodec mDecoder;
    private MediaFormat mFormat;
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    private BaseTextureView mTextureView;
    private ClientSurfaceView mSurfaceView = null;
    private boolean mIsSurfaceAdded = false;

    /**
     * Filled by executeDequeueInputBuffer with indices the codec handed out, under its own
     * monitor.
     */
    private LinkedList<Integer> mInputBufferIdxs = new LinkedList<Integer>();

    /**
     * Shared between producer threads and run; every access is inside synchronized (mCmdsQueue),
     * and producers notifyAll so the waiting thread wakes early.
     */
    private LinkedList<CmdItem> mCmdsQueue = new LinkedList<CmdItem>();

    /**
     * Must run before startDecoder, since mMime and mFormat drive codec creation; the TAG gains
     * the mime and codec index so logs of paired decoders can be told apart.
     */
    public void init(int processId, int codecIdx, MediaFormat format, Context context){

        mProcessId = processId;
        mCodecIdx = codecIdx;
        mFormat = format;
        mMime = mFormat.getString(MediaFormat.KEY_MIME);
        TAG = "MediaDecoder_" + mMime + "_" + mCodecIdx;
        Log.i(TAG, "init format: " + format);
        mIsAudio = mMime.startsWith(AUDIO);
    }

    public int getProcessId(){
        return mProcessId;
    }

    /**
     * Returns true only when a codec was created and the worker thread started. A video mime with
     * no Surface leaves mDecoder null, so it returns false without throwing.
     */
    public boolean startDecoder(BaseTextureView textureView, ClientSurfaceView surfaceView){

        mSurfaceView = surfaceView;
        mIsSurfaceAdded = false;

        Surface s = null;
        if (mSurfaceView != null && mSurfaceView.holder != null)
            s = mSurfaceView.holder.getSurface();

        try {
            if(mMime.startsWith(VIDEO)) {
                if (s != null) {
                    mDecoder = MediaCodec.createDecoderByType(mMime);
                    mDecoder.configure(mFormat, s, null, 0);
                    mDecoder.start();
                }
            } else if(mMime.startsWith(AUDIO)) {
                mIsAudio = true;
                mDecoder = MediaCodec.createDecoderByType(mMime);
                mDecoder.configure(mFormat, null, null, 0);
                mDecoder.start();

                createAudioTrack();
            }
        } catch (Exception e) {
            // Releases a half-configured codec so a later retry starts from a fresh instance.
            Log.e(TAG, "codec '" + mMime + "' failed configuration. format: " + mFormat, e);
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
            // If the surface view is not yet ready, a retry is parked in pendingAttach; the
            // surface view side is expected to run it, which calls startDecoder again with the
            // same surface view.
            if (mSurfaceView != null && !mSurfaceView.surfaceReady) {
                Log.e(TAG, "Surface is not ready. Wait for it!");
                Runnable mediaCodecCommand = new Runnable() {
                    @Override
                    public void run() {
                        com.taldalio.util.Log.e(TAG, "MediaCodecCommand. surface is now ready, init decoder");
                        startDecoder(null, mSurfaceView);
                    }
                };
                mSurfaceView.pendingAttach = mediaCodecCommand;
                return false;
            }

            return false;
        }

        if (mDecoder == null)
            return false;
        start();
        return true;
    }

    /**
     * Worker loop: waits up to 40 ms for a command, removes one under the lock, then executes it
     * outside the lock so producers are not blocked while the codec works. The loop also ends when
     * the surface stays unready after isSurfaceReady's wait.
     */
    @Override
    public void run() {

        Log.i(TAG,"Starting thread...");

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean setOnTop = true;
        mInputBuffers = mDecoder.getInputBuffers();
        mOutputBuffers = mDecoder.getOutputBuffers();

        CmdItem cmdItem = null;
        QueueInputBufferCmd queueInputBufferCmd = null;
        DequeueInputBufferCmd dequeueInputBufferCmd = null;
        DequeueOutputBufferCmd dequeueOutputBufferCmd = null;

        while (!eosReceived && isSurfaceReady(true)) {

            // for now wake up every 40 ms
            long threadSleepTimeoutInMilliSeconds = 40;

            synchronized (mCmdsQueue) {

                if (mCmdsQueue.isEmpty()) {
                    // Wait for the next command
                    try {
                        mCmdsQueue.wait(threadSleepTimeoutInMilliSeconds);
                    } catch (InterruptedException ie) {
                    }
                }

                // A continue here leaves the synchronized block, so the lock is released before
                // the next pass.
                if (mCmdsQueue.isEmpty())
                    continue;                 // nothing to do

                // Done once per thread, on the first command: the view change is posted to the UI
                // thread because views may only be touched there.
                if (mSurfaceView != null && setOnTop) {
                    Log.i(TAG, "Bring surface to front");

                    RelativeLayout localLayout = (mSurfaceView != null)
                            ? mSurfaceView.parentLayout : null;
                    if (localLayout == null) {
                        Log.e(TAG, "Parent layout is null");
                    } else {
                        NuboClientActivity.instance.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (localLayout) {
                                            if (mSurfaceView != null)
                                                mSurfaceView.bringToFront();
                                        }
                                    }
                                });
                        setOnTop = false;
                    }
                }

                cmdItem = mCmdsQueue.remove();
                // after a flush, skip commands until the flush command itself arrives
                if (flushed && !cmdItem.type.equals("flush")) {
                    flushed = false;
                    continue;
                }
                flushed = false;
            }

            // Checked again because close or a surface loss may have happened while this thread
            // waited for the lock or a command.
            if (eosReceived || !isSurfaceReady(true)) {
                Log.e(TAG, "eosReceived or surface is not ready. break. eosReceived: " + eosReceived);
                break;
            }

            // Execute the command
            if (cmdItem.type.equals("QueueInputBufferCmd")) {
                queueInputBufferCmd = (QueueInputBufferCmd) cmdItem.cmd;
                executeQueueInputBuffer(queueInputBufferCmd);

                // Each queued packet is followed at once by one output dequeue with a 1,000,000 us
                // (one second) timeout, reusing the single BufferInfo made at the start of run.
                dequeueOutputBufferCmd = new DequeueOutputBufferCmd();
                dequeueOutputBufferCmd.info = info;
                dequeueOutputBufferCmd.timeoutUs = 1000000;

                syncPresentationTimeUs = queueInputBufferCmd.presentationTimeUs;

                if (syncDecoder != null) {
                    long timeout = 0;
                    // Sleeps in 10 ms steps, at most 100 times (1000 ms), while this packet is
                    // ahead of the paired decoder. Example: own 500000 us vs synced 400000 us
                    // waits; once the synced value reaches 500000 the loop exits.
                    for (;;) {
                        long syncedTime = syncDecoder.syncPresentationTimeUs;
                        // delay until the synced decoder catches up.
                        if (syncedTime > 0 && queueInputBufferCmd.presentationTimeUs > syncedTime &&
                                timeout < 1000 && !flushed) {
                            try {
                                Thread.sleep(10);
                                timeout += 10;
                            } catch (InterruptedException e) {
                                Log.e(TAG, "InterruptedException", e);
                                break;
                            }
                        } else
                            break;
                    }

                    if (eosReceived || !isSurfaceReady(true)) {
                        break;
                    }

                    long syncedTime = syncDecoder.syncPresentationTimeUs;
                    // drop packet if still ahead of the synced decoder.
                    if (syncedTime > 0 &&
                            queueInputBufferCmd.presentationTimeUs > syncedTime) {
                        Log.d(TAG, "Sync. Dropped packet. "
                                + "presentationTimeUs: " + queueInputBufferCmd.presentationTimeUs
                                + ", synced.presentationTimeUs: " + syncDecoder.syncPresentationTimeUs);
                        continue;
                    }
                }

                executeDequeueOutputBuffer(dequeueOutputBufferCmd);

            } else if (cmdItem.type.equals("DequeueInputBufferCmd")) {
                dequeueInputBufferCmd = (DequeueInputBufferCmd) cmdItem.cmd;
                executeDequeueInputBuffer(dequeueInputBufferCmd);

            } else if (cmdItem.type.equals("DequeueOutputBufferCmd")) {
                dequeueOutputBufferCmd = (DequeueOutputBufferCmd) cmdItem.cmd;
                executeDequeueOutputBuffer(dequeueOutputBufferCmd);

            } else if (cmdItem.type.equals("flush")) {
                executeFlush();
            } else {
                Log.e(TAG,"Invalid command type: " + cmdItem.type);
            }
        }

        // Cleanup runs on this thread whichever way the loop ended, so codec and track are
        // released by the thread that used them.
        Log.i(TAG, "Stop thread..");
        try {
            if (mDecoder != null) {
                Log.e(TAG, "Stop and release decoder");
                mDecoder.stop();// Stop the decoder
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "mDecoder.stop(). error", e);
        }

        try {
            if (mIsAudio) {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "mAudioTrack.stop(). error", e);
        }
    }

    /** The stereo 16-bit PCM track the decoded audio is written to. */
    private void createAudioTrack() {
        // Stereo 16-bit PCM is 4 bytes per frame, so the buffer is 48000 * 4 * 100 / 1000 = 19200
        // bytes, about 100 ms of audio.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, OUT_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, OUT_SAMPLE_RATE * 4 * (int) BUFF_SIZE_MS / 1000, AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackRate(OUT_SAMPLE_RATE);
    }

    /**
     * With waitBusyWaiting false, an unready surface fails at once. With true, it polls every 100
     * ms up to 20 times (about 2 s); once ready again, on Android M and above the codec is pointed
     * at the new Surface, only once per recovery via mIsSurfaceAdded. With no surface view (audio)
     * it returns true.
     */
    private boolean isSurfaceReady(boolean waitBusyWaiting) {

        if(mSurfaceView != null && (mSurfaceView.surfaceReady || waitBusyWaiting) == false){
            Log.e(TAG, "Surface view is not ready! Closing decoder");
            return false;
        } else if (mSurfaceView != null) {
            int cnt = 0;
            while(!mSurfaceView.surfaceReady && cnt < 20){
                mIsSurfaceAdded = false;
                try {
                    Log.e(TAG, "Surface view is not ready! Waiting..");
                    cnt++;
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if(!mIsSurfaceAdded && mSurfaceView.surfaceReady){
                Log.e(TAG, "Surface view is ready! re-add surface and continue!");
                mIsSurfaceAdded = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mDecoder.setOutputSurface(mSurfaceView.holder.getSurface());
            }
        }
        return (mSurfaceView != null) ? mSurfaceView.surfaceReady : true;
    }

    /**
     * Returns the codec's input index or a negative code; only indices of 0 or more are recorded
     * in mInputBufferIdxs.
     */
    private int executeDequeueInputBuffer(DequeueInputBufferCmd cmd) {

        int res = -1;

        try {
            res = mDecoder.dequeueInputBuffer(cmd.timeoutUs);

            if (res >= 0) {

                synchronized (mInputBufferIdxs) {
                    mInputBufferIdxs.add(res);
                }

            } else {
                // No input buffer available within the alloted time
                mInputBuffers = mDecoder.getInputBuffers();
            }

        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueInputBuffer IllegalStateException ", e);
        }

        return res;
    }

    public void dequeueInputBuffer(long timeoutUs) {
    }

    /**
     * Handles one dequeue result: status codes (buffers changed, format changed, try again) only
     * log or refresh state, while a real index is consumed and released. Exceptions are logged,
     * not rethrown, so one bad buffer does not end the worker loop.
     */
    private void executeDequeueOutputBuffer(DequeueOutputBufferCmd cmd) {
        MediaCodec.BufferInfo info = cmd.info;
        try {
            byte[] tmpBuff = new byte[8196 * 1];
            // Try to get the index of an output buffer from the decoder
            int res = mDecoder.dequeueOutputBuffer(info, cmd.timeoutUs);

            if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d(TAG, "executeDequeueOutputBuffer. INFO_OUTPUT_BUFFERS_CHANGED");
                mOutputBuffers = mDecoder.getOutputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d(TAG, "executeDequeueOutputBuffer. INFO_OUTPUT_FORMAT_CHANGED format : " + mDecoder.getOutputFormat());
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "executeDequeueOutputBuffer. INFO_TRY_AGAIN_LATER");
            } else {
                // For audio the decoded PCM is copied from the codec buffer to a byte array and
                // written to the track, and playback starts on the first write if the track is not
                // already playing.
                if (mIsAudio) {
                    if (mAudioTrack == null) {
                        createAudioTrack();
                    }
                    mDecoder.getOutputBuffer(res).get(tmpBuff, info.offset, info.size);
                    mAudioTrack.write(tmpBuff, info.offset, info.size);       // AudioTrack write data
                    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.play();
                    }
                }

                // We can use this index to release the buffer
                // back to the decoder
                mDecoder.releaseOutputBuffer(res, true);
            }

            // End of stream ends audio playback and frees the track; a later audio buffer creates
            // a new one.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "executeDequeueOutputBuffer. error", e);
        }
    }

    public void dequeueOutputBuffer(
            MediaCodec.BufferInfo info,
            long timeoutUs) {
    }

    /**
     * Drops all input and output the codec holds, so decoding restarts from the next queued
     * packet.
     */
    private void executeFlush(){
        try {
            mDecoder.flush();
        } catch (IllegalStateException e) {
            Log.e(TAG, "executeFlush IllegalStateException ", e);
        }
    }

    /**
     * Pending commands are discarded rather than executed, so queued packets from before the flush
     * never reach the codec.
     */
    public void flush(){
        // Create a command and add it to the queue
        CmdItem cmdItem = new CmdItem();
        cmdItem.type = "flush";

        // Lock the queue and add the command
        synchronized (mCmdsQueue) {
            mCmdsQueue.clear();
            flushed = true;
            mCmdsQueue.add(cmdItem);
            mCmdsQueue.notifyAll();
        }
    }

    /**
     * Producer side: only stores a reference to bytes, so the caller must not reuse that array
     * until the worker thread has copied it into a codec buffer.
     */
    public void queueInputBuffer(
            byte[] bytes,
            int offset,
            int size,
            long presentationTimeUs,
            int flags) {

        // Create a command and add it to the queue
        CmdItem cmdItem = new CmdItem();
        cmdItem.type = "QueueInputBufferCmd";

        QueueInputBufferCmd cmd = new QueueInputBufferCmd();
        cmd.buf = bytes;
        cmd.offset = offset;
        cmd.size = size;
        cmd.presentationTimeUs = presentationTimeUs;
        cmd.flags = flags;
        cmdItem.cmd = cmd;

        // Lock the queue and add the command
        synchronized (mCmdsQueue) {
            mCmdsQueue.add(cmdItem);
            mCmdsQueue.notifyAll();
        }
    }

    /**
     * getInputBuffer(int) needs API 21 (Lollipop), so older devices skip every packet.
     */
    private void executeQueueInputBuffer(QueueInputBufferCmd cmd) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        int inIndex = 0;
        try {
            // A 0 timeout never blocks; if no input buffer is free the packet is not sent.
            inIndex = mDecoder.dequeueInputBuffer(0);
            if (inIndex < 0) {
                Log.e(TAG, "executeQueueInputBuffer cannot find free buffer from input buffers");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "executeQueueInputBuffer. dequeueInputBuffer error", e);
            return;
        }

        try {
            // Set the contents of the input buffer
            ByteBuffer inputBuffer = mDecoder.getInputBuffer(inIndex);
            // The packet is copied starting at index offset of buf, and position and limit are set to
            // match size.
            inputBuffer.put(cmd.buf, cmd.offset, cmd.size);
            // The codec reads from offset 0 for size bytes, matching the queueInputBuffer
            // arguments below.
            inputBuffer.position(0);
            inputBuffer.limit(cmd.size);
            mDecoder.queueInputBuffer(inIndex, 0, cmd.size, cmd.presentationTimeUs, cmd.flags);
        } catch (Exception e) {
            Log.e(TAG, "executeQueueInputBuffer. queueInputBuffer error", e);
        }

    }

    /**
     * Combines the two ids the way the usual 31-multiplier pattern does; e.g. process 2, codec 3
     * gives 31 * 2 + 3 = 65.
     */
    @Override
    public int hashCode(){
        int result = mProcessId;

        result = 31 * result + mCodecIdx;

        return result;
    }

    public boolean isAudio(){
        return mIsAudio;
    }

    /**
     * Only raises flags; the worker thread notices within about one 40 ms wait and does the
     * release itself. Setting flushed also ends any sync wait in progress.
     */
    public void close(){
        eosReceived = true;
        flushed = true;
    }

    private void testCodecInfo(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo selectedCodecInfo = null;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    Log.e(TAG, "testCodecInfo. selectedCodecInfo: " + codecInfo.getCanonicalName());
                    selectedCodecInfo = codecInfo;
                    break;
                }
            }
            if (selectedCodecInfo != null)
                break;
        }

        if (selectedCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities cc = selectedCodecInfo.getCapabilitiesForType(mime);
            for (int i = 0; i < cc.colorFormats.length; i++) {
                int currentColorFormat = cc.colorFormats[i];

                Log.e(TAG, "testCodecInfo. supported format: " + currentColorFormat);
            }
        }
    }

    /**
     * One queued command: type is compared by string in run to choose the executor, and cmd holds
     * the matching command object, left null for "flush".
     */
    public class CmdItem {
        public String type;
        public Object cmd;

        private CmdItem() {}
    }

    public class DequeueInputBufferCmd {
        public long timeoutUs;

        private DequeueInputBufferCmd() {}
    }

    /**
     * Packet data and codec flags for one input buffer; offset and size select the bytes of buf
     * that are copied.
     */
    public class QueueInputBufferCmd {
        public byte[] buf;
        public int size;
        public int offset;
        public long presentationTimeUs;
        public int flags;

        private QueueInputBufferCmd() {}
    }

    /**
     * Holds the BufferInfo the codec fills and the dequeue timeout in microseconds.
     */
    public class DequeueOutputBufferCmd {
        public MediaCodec.BufferInfo info;
        public long timeoutUs;

        private DequeueOutputBufferCmd() {}
    }
}
