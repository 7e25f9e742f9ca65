package com.taldalio.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.ApiUrls;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ParamAppender;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support2.ParamValidator;
import app.render.OutputStreamManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared static listeners that cast every MediaPlayer to NuboMediaPlayer, so they may only be
 * registered on NuboMediaPlayer instances. Each forwards the event to the output stream, tagged
 * with the player's process id and hash.
 */
public class MediaListeners {

	private static final String TAG = "nubo.NuboMediaPlayer";
	private static final boolean DEBUG_MEDIA_LISTENERS = false;

	private static final MediaPlayer.OnVideoSizeChangedListener sVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			int processId = nmp.getProcessId();
			int hash = nmp.getHash();
			OutputStreamManager.getInstance().sendCmd((byte) 31, processId, Integer.valueOf(hash), Integer.valueOf(width), Integer.valueOf(height));
		}
	};

	public static final MediaPlayer.OnSeekCompleteListener sVideoSeekListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			int processId = nmp.getProcessId();
			int hash = nmp.getHash();

			OutputStreamManager.getInstance().sendCmd((byte) 29, processId, Integer.valueOf(hash));
		}
	};

	public static final MediaPlayer.OnInfoListener sVideoInfoListener = new MediaPlayer.OnInfoListener() {
	
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			// While waiting for a further part, a position past the end of the loaded part means
			// there is nothing left to play yet, so playback is paused.
			if (nmp.isNeedToWait && nmp.isPrepared && nmp.isPlaying()) {
				if (nmp.mPosition > nmp.getDuration())
					nmp.pause();
			}
			int processId = nmp.getProcessId();
			int hash = nmp.getHash();
			OutputStreamManager.getInstance().sendCmd((byte) 28, processId, Integer.valueOf(hash), Integer.valueOf(what), Integer.valueOf(extra));
			
			// Returning false leaves the info event marked as not handled.
			return false;
		}
	};

	public static final MediaPlayer.OnBufferingUpdateListener sVideoBufferUpdate = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			int processId = nmp.getProcessId();
			int hash = nmp.getHash();
			if (nmp.isPrepared) {
				// The local part's percent is scaled to the whole server stream. For example,
				// percent 50, local duration 20000 and server duration 100000 give 10. Live
				// streams always report a fixed 99.
				int bufferPerc = nmp.liveStream ? 99 : percent * nmp.getDuration() / (nmp.getDurationInServer());
				OutputStreamManager.getInstance().sendCmd((byte) 27, processId, Integer.valueOf(hash), Integer.valueOf(bufferPerc));
			}
		}
	};

	public static final MediaPlayer.OnErrorListener sVideoErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			Log.v(TAG, "Reached OnErrorListener:: ERROR!!! what = " + what + ", extra = " + extra);
			// An unknown error with extra equal to Integer.MIN_VALUE is not reported. Instead the
			// player is rebuilt from its current state.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE) {
				resetMediaPlayer(mp);
				return true;
			}
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			int processId = nmp.getProcessId();
			int hash = nmp.getHash();
			OutputStreamManager.getInstance().sendCmd((byte) 25, processId, Integer.valueOf(hash), Integer.valueOf(what), Integer.valueOf(extra));
			return true; //Return true only so teh OnCompletion listener will not be called.
		}
	};

	public static final MediaPlayer.OnPreparedListener sVideoPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			
			// Locks on the player so the prepared flags and the start decision are seen together.
			// Any pending message with what 2 for this player is dropped first.
			synchronized (nmp) {
				nmp.mMediaHandler.removeMessages(2, nmp);
				nmp.isPrepared = true;
				// Marks the whole file as prepared only when processing has finished, the stream
				// is not live, and this part is the last known index. When no index is set yet,
				// this means the first part.
				if (nmp.ffmpegProcessingFinished && !nmp.liveStream &&
						(nmp.indexInServer == nmp.currentStreamIndex ||
						 (nmp.currentStreamIndex == -1 && nmp.indexInServer == 1))) {
					nmp.prepareEntireFile = true;
				}
			
				// Players rebuilt by resetMediaPlayer set playWhenPrepared, so they start as soon
				// as preparation completes.
				if (nmp.playWhenPrepared)
					mp.start();
			}
		}
	};	

	public static final MediaPlayer.OnCompletionListener sVideoComplete = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(final MediaPlayer mp) {
			
			NuboMediaPlayer nmp = (NuboMediaPlayer) mp;
			int duration = nmp.getDuration();
			int position = 0;
			int hash = nmp.getHash();
			int processId = nmp.getProcessId();
			int durationInServer = nmp.getDurationInServer();

			// At the real end, whether the whole file or a live stream, the position is zeroed,
			// the end is reported and the listeners are detached so no further callbacks arrive.
			// Otherwise playback moves on to the next part.
			if (nmp.prepareEntireFile || nmp.liveStream) {
				nmp.mPosition = position;
				OutputStreamManager.getInstance().sendCmd((byte) 26, processId, Integer.valueOf(hash));		
				MediaListeners.unassignMediaListeners(nmp);
			} else {
				nmp.isFromOnComplete = true;
				MediaListeners.resetMediaPlayer(mp);
			}
		}
	};

	//Get the index of the next stream in the server
	public static void getStreamIndex(final NuboMediaPlayer mediaPlayer) {
		// Asks the server whether part url_N.mp4 exists, with N one past the known index. The
		// index advances only when the status is 1.
		final int streamIndex = mediaPlayer.indexInServer + 1;
		String loginToken = NuboParams.getInstance().loginToken;
		String url = UrlBuilder.buildUrl(mediaPlayer.getUrl() + "_" + streamIndex + ".mp4",
				ParamAppender.appendParam(loginToken,
						StringAppender.append("/checkStreamsFile?loginToken=", new StringBuilder()), "&streamName="));
		url = NuboParams.withService ? ApiUrls.withSessionId(url) : url;
		final Handler handler = new Handler(Looper.getMainLooper());
		MgmtApiCall dummy = new MgmtApiCall(true, url, null, false) {
			@Override
			public void callback(final JSONObject json) {
				// The result is applied on the main looper, so player fields are changed on the
				// main thread. A null response leaves the index unchanged.
				handler.post(new Runnable() {
					public void run() {
						if (json == null)
							return;
						try {
							final int status = json.getInt("status");
							if (!ParamValidator.checkStatus(status)) {
								Log.e(TAG, "getStreamIndex: something went wrong in the requests");
								return;
							}
							switch (status) {
							case 0:
								Log.e(TAG, "getStreamIndex: something went wrong in the res status");
								break;
							case 1:
								mediaPlayer.indexInServer = streamIndex;
								break;
							}
						} catch (JSONException e) {
							Log.e("nubo.Debugger", "getStreamIndex: you should never got here!", e);
						}
					}
				});
			}
		};
		dummy.start();
	}

	/**
	* Check if there will not be more parts for that stream
	*/
	public static void isEndOfFileExists(final NuboMediaPlayer mediaPlayer) {
		String loginToken = NuboParams.getInstance().loginToken;
		// Asks whether the end-of-stream marker exists. Status 1 means no more parts will come:
		// processing is flagged finished and pending message 3 for this player is cancelled.
		String url = UrlBuilder.buildUrl(mediaPlayer.getUrl() + "_END_OF_STREAM.txt",
				ParamAppender.appendParam(loginToken,
						StringAppender.append("/checkStreamsFile?loginToken=", new StringBuilder()), "&streamName="));
		url = NuboParams.withService ? ApiUrls.withSessionId(url) : url;
		final Handler handler = new Handler(Looper.getMainLooper());
		MgmtApiCall dummy = new MgmtApiCall(true, url, null, false) {
			@Override
			public void callback(final JSONObject json) {
				handler.post(new Runnable() {
					public void run() {
						if (json == null)
							return;
						try {
							final int status = json.getInt("status");
							if (!ParamValidator.checkStatus(status)) {
								Log.e(TAG, "isEndOfFileExists: something went wrong in the requests");
								return;
							}
							switch (status) {
							case 0:
								Log.e(TAG, "isEndOfFileExists: something went wrong in the res status");
								break;
							case 1:
								mediaPlayer.ffmpegProcessingFinished = true;
								mediaPlayer.mMediaHandler.removeMessages(3, mediaPlayer);
								break;
							}
						} catch (JSONException e) {
							Log.e("nubo.Debugger", "isEndOfFileExists: you should never got here!", e);
						}
					}
				});
			}
		};
		dummy.start();
	}
	/**
	 * Replaces the player under its hash with a new one that continues from the saved position,
	 * using the newest known part index. The old player is stopped, reset and released.
	 */
	public static void resetMediaPlayer(final MediaPlayer mp) {
		final NuboMediaPlayer lastPlayer = (NuboMediaPlayer) mp;
		// The player resumes from mPosition when it was waiting, otherwise from the end of the
		// finished part.
		int position = lastPlayer.isNeedToWait ? lastPlayer.mPosition : lastPlayer.getDuration();
		int hash = lastPlayer.getHash();
		SurfaceHolder display = lastPlayer.getDisplay();
		String url = lastPlayer.getUrl();
		int nextIndex = lastPlayer.indexInServer;
		boolean ffmpegProcessingFinished = lastPlayer.ffmpegProcessingFinished;
		int processId = lastPlayer.getProcessId();
		final int durationInServer = lastPlayer.getDurationInServer();
		
		boolean needToWait = lastPlayer.isNeedToWait;
		// When no newer part is known and processing is still running, the player is only flagged
		// to wait and kept as it is. A later call then rebuilds it.
		if (!needToWait && !lastPlayer.ffmpegProcessingFinished && lastPlayer.indexInServer == lastPlayer.currentStreamIndex) { //If the nextIndex is the index of the recent file that was receive
			lastPlayer.isNeedToWait = true;
			return;
		}
		
		final SparseArray<NuboMediaPlayer> mediaPlayers = NuboClientActivity.instance.mediaManager.getMediaPlayers();
		// stop and reset are only attempted on prepared players. release runs in every case.
		if (lastPlayer.isPrepared) {
			if (lastPlayer.isPlaying()) {
				lastPlayer.stop();
			}
		}
		try {
			if (lastPlayer.isPrepared)
				lastPlayer.reset();
		} catch (IllegalArgumentException e) {
			Log.v(TAG, " resetMediaPlayer IllegalArgumentException");
			e.printStackTrace();
		} catch (SecurityException e) {
			Log.v(TAG, " resetMediaPlayer SecurityException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.v(TAG, " resetMediaPlayer IllegalStateException");
			e.printStackTrace();
		}
		try {
			lastPlayer.release();
		} catch (IllegalArgumentException e) {
			Log.v(TAG, " releaseMediaPlayer IllegalArgumentException");
			e.printStackTrace();
		} catch (SecurityException e) {
			Log.v(TAG, " releaseMediaPlayer SecurityException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.v(TAG, " releaseMediaPlayer IllegalStateException");
			e.printStackTrace();
		}
		try {
			// The new player takes the old one's slot in the map. All fields, the data source, the
			// display and the listeners are set before prepareAsync, so onPrepared sees them.
			final NuboMediaPlayer tmp = new NuboMediaPlayer(hash, processId);
			mediaPlayers.put(hash, tmp);
			tmp.playWhenPrepared = true;
			tmp.resumeFromPos(position);
			tmp.indexInServer = nextIndex;
			tmp.currentStreamIndex = nextIndex;
			tmp.setDurationInServer(durationInServer);
			if (needToWait) {
				tmp.isNeedToWait = needToWait;
			}
			tmp.ffmpegProcessingFinished = ffmpegProcessingFinished;
			tmp.setDataSource(Uri.parse(url).toString());
			tmp.setDisplay(display);
			MediaListeners.assignMediaListeners(tmp);
			tmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			tmp.prepareAsync();  

		} catch (Exception e) {
			// A failure here leaves the new, unprepared player in the map.
			e.printStackTrace();
		}
	}

	/**
	 * Wires every shared listener and sets the music audio stream.
	 */
	public static final void assignMediaListeners(NuboMediaPlayer player) {
		player.setOnErrorListener(sVideoErrorListener);
		player.setOnPreparedListener(sVideoPreparedListener);
		player.setOnCompletionListener(sVideoComplete);
		player.setOnInfoListener(sVideoInfoListener);
		player.setOnBufferingUpdateListener(sVideoBufferUpdate);
		player.setOnSeekCompleteListener(sVideoSeekListener);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnVideoSizeChangedListener(sVideoSizeChangedListener);
	}
	
	/**
	 * Detaches all listeners, so the shared callbacks no longer reach this player.
	 */
	public static final void unassignMediaListeners(NuboMediaPlayer player) {
		player.setOnErrorListener(null);
		player.setOnPreparedListener(null);
		player.setOnCompletionListener(null);
		player.setOnInfoListener(null);
		player.setOnBufferingUpdateListener(null);
		player.setOnSeekCompleteListener(null);
		player.setOnVideoSizeChangedListener(null);
	}
}
