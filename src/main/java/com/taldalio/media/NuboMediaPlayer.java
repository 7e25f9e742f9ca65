package com.taldalio.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.taldalio.util.Log;

import java.io.IOException;

/**
 * MediaPlayer for a stream of a remote process, kept in MediaManager under its hash. The server
 * prepares a stream in parts (url_1.mp4, url_2.mp4, ...) and writes url_END_OF_STREAM.txt once
 * processing has finished. The player plays what its data source holds; when that ends before the
 * whole stream, MediaListeners.resetMediaPlayer rebuilds it and it resumes from where it stopped.
 *
 * While a non-live player plays, mMediaHandler runs two polls on the main looper, each message
 * carrying the player as obj:
 * <ul>
 * <li>2: every second asks for the next part (MediaListeners.getStreamIndex) while processing
 * runs, and keeps the play position in mPosition. A player that ended its part and was left
 * waiting for more (isNeedToWait) is rebuilt once a newer part or the end of the stream is known.
 * Dropped when a player is prepared, and restarted when it starts playing.</li>
 * <li>3: every second checks for the end-of-stream marker (MediaListeners.isEndOfFileExists),
 * which drops it once the marker exists.</li>
 * </ul>
 */
public class NuboMediaPlayer extends MediaPlayer {

	private static final String TAG = "nubo.NuboMediaPlayer";

	private static final int MSG_CHECK_PART = 2;
	private static final int MSG_CHECK_END_OF_STREAM = 3;
	private static final long POLL_INTERVAL_MS = 1000;

	private final int mHash;
	private final int mProcessId;
	private String mUrl;
	private SurfaceHolder mDisplay;
	private int mDurationInServer;
	private boolean mResumePending = false;

	public final Handler mMediaHandler;

	/** Index of the newest part known to exist on the server; 0 while none is known. */
	public int indexInServer = 0;
	/** Index of the part this player was built for; -1 for the first player of a stream. */
	public int currentStreamIndex = -1;
	/** Position in ms to play from; set by resumeFromPos and kept up to date while playing. */
	public int mPosition = 0;
	public boolean isPrepared = false;
	public boolean playWhenPrepared = false;
	public boolean prepareEntireFile = false;
	public boolean ffmpegProcessingFinished = false;
	public boolean isNeedToWait = false;
	public boolean isFromOnComplete = false;
	public boolean liveStream = false;

	public NuboMediaPlayer(int hash, int processId) {
		super();
		mHash = hash;
		mProcessId = processId;
		mMediaHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return handleMediaMessage(msg);
			}
		});
	}

	public int getHash() {
		return mHash;
	}

	public int getProcessId() {
		return mProcessId;
	}

	public String getUrl() {
		return mUrl;
	}

	public SurfaceHolder getDisplay() {
		return mDisplay;
	}

	/** Duration of the whole stream on the server, in ms. */
	public int getDurationInServer() {
		return mDurationInServer;
	}

	public void setDurationInServer(int durationInServer) {
		mDurationInServer = durationInServer;
	}

	/**
	 * Makes the next start() begin at pos instead of at the beginning.
	 */
	public void resumeFromPos(int pos) {
		mPosition = pos;
		mResumePending = pos > 0;
	}

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		mUrl = path;
		super.setDataSource(path);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mDisplay = sh;
		super.setDisplay(sh);
	}

	@Override
	public void start() throws IllegalStateException {
		if (mResumePending) {
			mResumePending = false;
			seekTo(mPosition);
		}
		super.start();
		if (!liveStream) {
			if (!mMediaHandler.hasMessages(MSG_CHECK_PART, this)) {
				mMediaHandler.sendMessageDelayed(mMediaHandler.obtainMessage(MSG_CHECK_PART, this), POLL_INTERVAL_MS);
			}
			if (!ffmpegProcessingFinished && !mMediaHandler.hasMessages(MSG_CHECK_END_OF_STREAM, this)) {
				mMediaHandler.sendMessageDelayed(mMediaHandler.obtainMessage(MSG_CHECK_END_OF_STREAM, this), POLL_INTERVAL_MS);
			}
		}
	}

	@Override
	public void release() {
		mMediaHandler.removeCallbacksAndMessages(this);
		super.release();
	}

	/**
	 * Stops and releases the player when its process goes away.
	 */
	public void totalRelease() {
		Log.v(TAG, "Reached totalRelease. hash: " + mHash);
		try {
			if (isPrepared && isPlaying()) {
				stop();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "totalRelease. stop failed", e);
		}
		release();
	}

	private boolean handleMediaMessage(Message msg) {
		switch (msg.what) {
			case MSG_CHECK_PART:
				// A player that ended its part and waits is rebuilt as soon as there is more to play.
				if (isFromOnComplete && isNeedToWait
						&& (indexInServer != currentStreamIndex || ffmpegProcessingFinished)) {
					MediaListeners.resetMediaPlayer(this);
					return true;
				}
				try {
					if (isPrepared && isPlaying()) {
						mPosition = getCurrentPosition();
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, "position poll failed", e);
				}
				if (!ffmpegProcessingFinished) {
					MediaListeners.getStreamIndex(this);
				}
				if (!ffmpegProcessingFinished || isFromOnComplete) {
					mMediaHandler.sendMessageDelayed(mMediaHandler.obtainMessage(MSG_CHECK_PART, this), POLL_INTERVAL_MS);
				}
				return true;
			case MSG_CHECK_END_OF_STREAM:
				MediaListeners.isEndOfFileExists(this);
				mMediaHandler.sendMessageDelayed(mMediaHandler.obtainMessage(MSG_CHECK_END_OF_STREAM, this), POLL_INTERVAL_MS);
				return true;
			default:
				return false;
		}
	}
}
