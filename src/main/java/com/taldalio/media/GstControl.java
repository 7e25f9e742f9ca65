package com.taldalio.media;

import android.content.Context;

import com.taldalio.util.Log;

import java.io.FileDescriptor;
import java.util.LinkedList;

import org.freedesktop.gstreamer.GStreamer;

public class GstControl implements AppSrc {
	private String TAG = "GstControl";

	// Called from native code.
	private void setMessage(final String message) {
		Log.d(TAG, "GST: " + message);
	}
    // Should be called from native code
    private void setFileDescriptors(int currentSocketFD, int opType) {
		Log.v(TAG, "setFileDescriptors . out: " + currentSocketFD + ", in: " + opType);
	}

	
	private FileDescriptor netFDRead;
	private FileDescriptor netFDWrite;
	private int[] netFD;
	private FileDescriptor audioFDRead;
	private FileDescriptor audioFDWrite;
	private int[] audioFD;
		
    private native int[] nativeMakePipe( FileDescriptor streamRead, FileDescriptor streamWrite );
    private native void nativeClosePipe(int streamRead, int streamWrite );

	// Called from native code. Native code calls this once it has created its pipeline and
    // the main loop is running, so it is ready to accept commands.
    private void onGStreamerInitialized () {
    	audioMonitor.reportEvent(TAG, "Gst initialized. Restoring state, playing:" + is_playing_desired);
        // Native init can finish after start() has run. This replays the last requested state, so
        // a play request made earlier is not lost.
        if (is_playing_desired) {
        	nativePlay();
        	playing = true;
        } else {
            nativePause();
        }
    }
    
    
    private native void nativePlay();
    private native void nativePause();
    private native void nativePushData(); 
	/**
	 * Opaque handle owned by native code, so Java must not change it.
	 */
	private long native_custom_data;      // Native code will use this to keep private data

    private boolean playing = true;        // Whether to set the pipeline to PLAYING or PAUSED
    private volatile boolean is_playing_desired = false;   // Whether the user asked to go to PLAYING
    private boolean nativeInitialized = false;
    private AudioMonitor audioMonitor;
    
    public boolean isPlaying() {
    	return playing;
    }

    public GstControl(String TAG, Context context) {
		super();
		this.TAG=TAG;
		netFDRead = new FileDescriptor();
		netFDWrite = new FileDescriptor();
		// Each pipe's two descriptors fill the given FileDescriptor objects and also come back as
		// ints, which stop() needs to close them.
		netFD = nativeMakePipe(netFDRead, netFDWrite);
		
		audioFDRead = new FileDescriptor();
		audioFDWrite = new FileDescriptor();
		audioFD = nativeMakePipe(audioFDRead, audioFDWrite);
		audioMonitor = AudioMonitor.getInstance();

        try {
            // A failure here is only logged. The object is still built, and later native calls may
            // then fail.
            GStreamer.init(context);
        } catch (Exception e) {
        	Log.e(TAG, "Error initializing GStreamer", e);
        }

	}

    @Override
    public void addAppSrcBuffer(MediaBuffer mediaBuffer) {
    	// Producer side of the appSrc queue. Buffers are appended in arrival order and handed out
    	// oldest first, under the same lock that getAppSrcBuffer takes.
    	synchronized(appSrcFifo) {
    		appSrcFifo.add(mediaBuffer);
    	}
    }
    
	
     LinkedList<MediaBuffer> appSrcFifo = new LinkedList<MediaBuffer>();

	public MediaBuffer getAppSrcBuffer() {
		synchronized(appSrcFifo) {
        	// Never blocks. An empty queue returns null, so callers must treat null as "no data
        	// yet" rather than end of stream.
        	return appSrcFifo.size()>0 ? appSrcFifo.removeFirst() : null;
        }
	}


	/**
	 * @param descr the pipeline description
	 */
	public void start(String descr) {
		audioMonitor.reportEvent(TAG, "Starting");
	    // Set before nativeInit so that a late onGStreamerInitialized also restores PLAYING.
	    is_playing_desired = true;
    	nativeInit(descr);	    
	    nativePlay();
	    nativeInitialized = true;
		audioMonitor.reportEvent(TAG, "Started");
	}
	public void stop() {
		audioMonitor.reportEvent(TAG, "Stopping...");
		if (playing) {
			audioMonitor.reportEvent(TAG, "Stopping Gst");
			nativePause();
			playing = false;
		} else {
			audioMonitor.reportEvent(TAG, "Stop. Pipleline is not playing.");
		}
		// Only runs after start() has called nativeInit, so stop() before start(), or a second
		// stop(), never finalizes or closes pipes twice.
		if (nativeInitialized) {
			nativeInitialized = false;
			nativeFinalize();
			if (netFD != null) {
				nativeClosePipe(netFD[0], netFD[1]);
			}
			if (audioFD != null) {
				nativeClosePipe(audioFD[0], audioFD[1]);
			}
		}
	}
	
    /**
	 * @return the netFDRead
	 */
	public FileDescriptor getNetFDRead() {
		return netFDRead;
	}
	/**
	 * @return the netFDWrite
	 */
	public FileDescriptor getNetFDWrite() {
		return netFDWrite;
	}
	/**
	 * @return the netFD
	 */
	public int[] getNetFD() {
		return netFD;
	}
	
	/**
	 * @return the audioFDRead
	 */
	public FileDescriptor getAudioFDRead() {
		return audioFDRead;
	}
	/**
	 * @return the audioFDWrite
	 */
	public FileDescriptor getAudioFDWrite() {
		return audioFDWrite;
	}

	/**
	 * @return the audioFD
	 */
	public int[] getAudioFD() {
		return audioFD;
	}
	
	/**
	 * @return the TAG
	 */
	public String getTAG() {
		return TAG;
	}
	
	////// native calls
    // Initializes the native pipeline
    private native void nativeInit(String PIPE);
    
    // Shuts down the native pipeline
    private native void nativeFinalize();
    
    // Static class initializer
	private static native boolean nativeClassInit();

    // Returns the architecture of the running native code
    public static native String getNativeArch();
	
	
	static {
        // The GStreamer library is loaded before the library that depends on it, and before
        // nativeClassInit runs.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("nubo_audio");
        nativeClassInit();
    }
}
