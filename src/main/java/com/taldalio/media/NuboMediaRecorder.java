package com.taldalio.media;

import android.media.MediaRecorder;

import com.taldalio.util.Log;

/**
 * MediaRecorder of a remote process, kept in MediaManager under its hash and process id.
 */
public class NuboMediaRecorder extends MediaRecorder {

	public static final String TAG = "NuboMediaRecorder";

	private final int mMediaRecorderHash;
	protected final int mProcessId;

	public NuboMediaRecorder(int nHash, int nProcessId) {
		super();
		mMediaRecorderHash = nHash;
		mProcessId = nProcessId;
	}

	/**
	 * Releases the recorder in whatever state it is, when its process goes away.
	 */
	public void totalRelease() {
		Log.v(TAG, "Reached totalRelease. hash: " + mMediaRecorderHash);
		release();
	}
}
