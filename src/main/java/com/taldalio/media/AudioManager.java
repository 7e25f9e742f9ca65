/*
 * Bridges two-way call audio between local Android playback and recording and a remote session
 * over one of three transports: TLS connections, RTP connections, or a channel opened by the
 * client activity. start() builds GStreamer pipelines: the downstream one decodes Opus from the
 * network into PCM that a TrackWriter plays, and the upstream one encodes PCM from a RecordReader
 * into Opus for the network. setAudioParams() debounces requests from the remote side and then
 * runs SetAudioParamsRunnable, which switches between voice-call and music modes, takes or gives
 * up audio focus and reapplies the saved volume. adjustStreamVolume() lets the user push volume
 * past the device maximum as extra gain and shows a short-lived dialog. start() must run before
 * any parameter change, because it assigns the Android audio service that the voice-call code
 * uses.
 */
package com.taldalio.media;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import camera.CameraLog;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.ui.GoalProgressBar;
import com.taldalio.util.Log;

import app.client.support.CloseSocketTask;
import app.client.support.GatewaySocketThread;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives focus changes for the focus requests made in startVoiceCall.
 */
public class AudioManager implements android.media.AudioManager.OnAudioFocusChangeListener {
	private final static String TAG = "AudioManager";

	/**
	 * Capture rate handed to RecordReader; the upstream pipeline strings hard-code 8000, so
	 * changing this constant alone leaves them out of step.
	 */
	private static final int IN_SAMPLE_RATE = 8000;
	private static final int OUT_SAMPLE_RATE = 48000;

	/**
	 * Direction codes passed to each connection so it knows whether it carries downstream or
	 * upstream audio.
	 */
	public static final int PAYLOAD_AUDIO_DOWNSTREAM = 1;
	public static final int PAYLOAD_AUDIO_UPSTREAM = 2;
	public static final int PAYLOAD_AUDIO_KEEP_ALIVE = 3;

	private InetAddress inetAddress;
	private boolean mIsSSL;
	/**
	 * The constructor sets at most one of these two flags; when both are false the RTP connections
	 * are used.
	 */
	private boolean USE_TLS = false;
	private boolean USE_CHANNEL = false;

	private GatewaySocketThread audioChannel;

	private AudioTLSConnection tlsIn;
	private AudioTLSConnection tlsOut;

	private AudioRTPConnection rtpIn;
	private AudioRTPConnection rtpOut;

	private AudioChannelConnection channelIn;
	private AudioChannelConnection channelOut;

	/**
	 * Shared by all instances; incremented once per start() under fifoSync.
	 */
	private static int fifoidx = 1;
	private static Object fifoSync = new Object();

	// audio out
	private TrackWriter trackWriter;
	private GstControl gstOut;

	// audio in
	private RecordReader recordReader;
	private GstControl gstIn;

	private String mSessionID;
	private String mEmail;
	private String audioToken;

	public boolean running = false;

	private long lastSetAudioParams = 0;
	private Timer setAudioParamsTimer = null;

	private AudioMonitor audioMonitor;
	private Handler handler;

	private NuboClientActivity nuboClientActivity;

    /**
     * Picks the transport from NuboParams: "CHANNEL" is used only when the cached revision is at
     * least 330. Otherwise "TLS" selects TLS, and anything else selects RTP. For example,
     * "CHANNEL" with revision 320 fails the first test, is not "TLS", and ends up on RTP.
     */
    public AudioManager(InetAddress host, boolean mIsSSL, NuboClientActivity nuboClientActivity, String mSessionID, String mEmail, String audioToken) {
		this.inetAddress = host;
		this.mIsSSL = mIsSSL;
		this.nuboClientActivity = nuboClientActivity;
		this.mSessionID = mSessionID;
		this.mEmail = mEmail;
		this.audioToken = audioToken;

		audioParams = new AudioParams();

		String connectionType = NuboParams.getInstance().audioConnectionType;

		if ("CHANNEL".equals(connectionType) && ClientApp.getCachedRevision() >= 330) {
			Log.e(TAG, "Use channel audio!");
			USE_CHANNEL = true;
		} else if ("TLS".equals(connectionType)) {
			USE_TLS = true;
		} else {
			USE_TLS = false;
		}

		audioMonitor = AudioMonitor.getInstance();
		// The activity's UI handler; focus callbacks on Android O and later are delivered through
		// it.
		handler = nuboClientActivity.uiHandler;
	}

	/**
	 * Stays null until the end of start(), so startVoiceCall, endVoiceCall and the volume code
	 * must not run before start().
	 */
	private android.media.AudioManager androidAudioManager;
	private boolean hasAudioFocus = false;

	/**
	 * Requests focus only if it is not already held, then switches the platform into communication
	 * mode with voip=on.
	 */
	private void startVoiceCall() {
		CameraLog.logError("startVoiceCall. Audio mode: ", androidAudioManager.getMode(), TAG);

		if (!hasAudioFocus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes playbackAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();
				// On O and later, focus is requested with voice-communication attributes, and
				// delayed gain is accepted.
				AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(playbackAttributes)
						.setAcceptsDelayedFocusGain(true)
						.setOnAudioFocusChangeListener(this, handler)
						.build();
				int requestResult = androidAudioManager.requestAudioFocus(focusRequest);
				if (requestResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					hasAudioFocus = false;
					Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
				} else if (requestResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasAudioFocus = true;
					Log.e(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
				} else if (requestResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
					hasAudioFocus = true;
					Log.e(TAG, "AUDIOFOCUS_REQUEST_DELAYED");
				}
			} else {
				// Before O, the legacy call asks for transient exclusive focus on the voice-call
				// stream; a denial leaves hasAudioFocus false so the next call retries.
				int requestResult = androidAudioManager.requestAudioFocus(this,
						android.media.AudioManager.STREAM_VOICE_CALL,
						android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
				Log.d(TAG, "Audio focus requested: " + (requestResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));

				if (requestResult == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					hasAudioFocus = true;
				}
			}
		}

		printAudioParams();

		androidAudioManager.setParameters("voip=on");

		// Mode is set after the voip parameter and the focus request; endVoiceCall undoes these
		// steps and returns to MODE_NORMAL.
		androidAudioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
	}

	private long volumeLastCall = 0;
	private int currentVolume;
	private int maxVolume;
	private Dialog volumeDialog = null;
	private Handler volumeHandler = null;

	/**
	 * Steps a virtual volume by direction (+1 or -1) within 0..2*maxVolume, saves it per stream
	 * type, applies the part up to maxVolume to the device, and shows the level in a dialog.
	 */
	public void adjustStreamVolume(final int direction) {
		long now = System.currentTimeMillis();
		// Presses less than 200 ms after the last accepted one are dropped, which limits
		// auto-repeat from held keys.
		if (now - volumeLastCall < 200) {
			return;
		} else {
			volumeLastCall = now;
		}

		// For example, with maxVolume 15 and currentVolume 30, another +1 gives 31, which is
		// clamped back to 30.
		currentVolume += direction;
		if (currentVolume < 0) {
			currentVolume = 0;
		}
		if (currentVolume > 2 * maxVolume) {
			currentVolume = 2 * maxVolume;
		}

		// Saved under "volume_" plus the stream type, the same key SetAudioParamsRunnable reads
		// when the stream type changes; commit() writes synchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NuboParams.getInstance().context).edit();
		editor.putInt("volume_" + audioParams.playbackStreamType, currentVolume);
		editor.commit();
		// With maxVolume 15 and currentVolume 18, the device gets 15 and the track writer gets
		// loudness 3.
		int deviceVolume = Math.min(currentVolume, maxVolume);
		androidAudioManager.setStreamVolume(audioParams.playbackStreamType, deviceVolume, 0);
		Log.e(TAG, "adjustStreamVolume. direction: " + direction + ", currentVolume: " + currentVolume + ", deviceVolume: " + deviceVolume);

		// volume above the device maximum is applied as extra gain by the track writer
		int loudness = Math.max(currentVolume - maxVolume, 0);
		if (trackWriter != null) {
			trackWriter.setLoudness(loudness);
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The dialog and its handler are created once, on the UI thread, and reused for
				// later presses.
				if (volumeDialog == null) {
					volumeDialog = new Dialog(NuboClientActivity.instance);
					volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					Window window = volumeDialog.getWindow();
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					volumeHandler = new Handler();
				}

				// Clears any pending dismiss so that each press restarts the one-second display
				// window.
				volumeHandler.removeCallbacksAndMessages(null);

				View view = NuboClientActivity.instance.getLayoutInflater().inflate(R.layout.volume_dialog, null);
				volumeDialog.setContentView(view);
				volumeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				volumeDialog.setCancelable(true);

				ImageView streamTypeIcon = view.findViewById(R.id.streamTypeIcon);
				int icon = (audioParams.playbackStreamType == android.media.AudioManager.STREAM_VOICE_CALL) ? R.drawable.phone_icon : R.drawable.music_icon;
				streamTypeIcon.setImageDrawable(volumeDialog.getContext().getResources().getDrawable(icon));

				GoalProgressBar progressBar = view.findViewById(R.id.progressBar);
				progressBar.setMax(2 * maxVolume);
				progressBar.setGoal(maxVolume);
				// The bar spans 0..2*maxVolume, with the goal mark at the device maximum, so the
				// part past the goal is the extra gain.
				progressBar.setProgress(currentVolume, false);

				TextView volumeText = view.findViewById(R.id.volumeText);
				volumeText.setText(currentVolume + " (" + deviceVolume + ")");

				// While the dialog has focus it receives the volume keys, so they are routed back
				// here; returning true consumes every key, including ones that are not volume
				// keys.
				volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						CameraLog.logError("dialog.setOnKeyListener. keyCode: ", keyCode, TAG);
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							adjustStreamVolume(-1);
						} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							adjustStreamVolume(1);
						}
						return true;
					}
				});

				volumeDialog.show();

				Runnable r = new Runnable() {
					@Override
					public void run() {
						volumeDialog.dismiss();
					}
				};
				// Hides the dialog one second after the last press.
				volumeHandler.postDelayed(r, 1000);
			}
		};
		NuboClientActivity.instance.runOnUiThread(runnable);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case android.media.AudioManager.AUDIOFOCUS_GAIN:
				Log.e(TAG, "onAudioFocusChange. AUDIOFOCUS_GAIN");
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.e(TAG, "onAudioFocusChange. AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.e(TAG, "onAudioFocusChange. AUDIOFOCUS_LOSS_TRANSIENT");
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS:
				Log.e(TAG, "onAudioFocusChange. AUDIOFOCUS_LOSS");
				break;
			default:
				CameraLog.logError("onAudioFocusChange: ", focusChange, TAG);
				break;
		}
	}

	/**
	 * Undoes startVoiceCall: gives up focus through the listener form, turns voip off and restores
	 * MODE_NORMAL. Clearing hasAudioFocus lets the next call request focus again.
	 */
	private void endVoiceCall() {
		Log.e(TAG, "endVoiceCall");
		printAudioParams();
		androidAudioManager.abandonAudioFocus(this);
		androidAudioManager.setParameters("voip=off");
		hasAudioFocus = false;
		androidAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
	}

	private void printAudioParams() {
		String audioParamsStr = androidAudioManager.getParameters("voip,routing,format");
		Log.e(TAG, "printAudioParams: " + audioParamsStr);
	}

	/**
	 * Passes downstream bytes received for the channel transport to channelOut; packets are
	 * dropped when channelOut is null, before start(), after stop() or in non-channel modes.
	 */
	public void outAudioPacket(byte[] ob){
		if (channelOut != null) {
			channelOut.outAudioPacket(ob);
		}
	}

	/**
	 * In channel mode the upstream path is built only when a voice call starts, not in start();
	 * outside channel mode this does nothing.
	 */
	private void startIn() {
		// Channel
		if (USE_CHANNEL) {
			Log.e(TAG, "startIn");

			gstIn = new GstControl("GSTIn", nuboClientActivity);
			recordReader = new RecordReader(audioParams, IN_SAMPLE_RATE);
			channelIn = new AudioChannelConnection("AudioChannelIn", PAYLOAD_AUDIO_UPSTREAM, audioChannel, mSessionID, mEmail);

			// The connection reads the pipeline's encoded output from the read end of the net
			// pipe; the pipeline's fdsink writes to index 1 of the same pair.
			channelIn.start(gstIn.getNetFDRead(), null);

			// Takes 8 kHz mono 16-bit little-endian PCM from appsrc and encodes it as Opus voice
			// in 20 ms frames.
			String gstIn_pipeline = "appsrc name=\"app_source\" format=2 ! rawaudioparse use-sink-caps=false format=pcm pcm-format=s16le sample-rate=8000 num-channels=1 !" +
					"audioconvert ! audio/x-raw,channels=1,clock-rate=8000 ! opusenc audio-type=voice frame-size=20 ! fdsink fd=" + gstIn.getNetFD()[1];
			gstIn.start(gstIn_pipeline);
			// The reader starts last, once the pipeline it feeds through the audio fd is running.
			recordReader.start(gstIn.getAudioFDWrite(), gstIn);
		}
	}

	/**
	 * Stops the PCM producer first, then the connection, then the pipeline between them; each
	 * field is nulled so startIn can rebuild them.
	 */
	private void stopIn() {
		Log.e(TAG, "stopIn");

		if (recordReader != null) {
			recordReader.stop();
			recordReader = null;
		}

		if (channelIn != null) {
			channelIn.stop();
			channelIn = null;
		}

		if (gstIn != null) {
			gstIn.stop();
			gstIn = null;
		}
	}

	/**
	 * Current audio state, shared by reference with RecordReader, TrackWriter and the RTP
	 * connections; playbackStreamType stays -1 until the first parameter change.
	 */
	public static class AudioParams {
		public boolean playbackStarted = false;
		public int playbackStreamType = -1;
		public boolean recordStarted = false;
		public int recordInputSource = 0;
		public boolean speakerPhoneOn = false;
	}

	public AudioParams audioParams;

	/**
	 * Carries one requested state; run() compares it with audioParams and applies only the
	 * transitions that changed.
	 */
	public class SetAudioParamsRunnable implements Runnable {
		boolean playbackStarted;
		int playbackStreamType;
		boolean recordStarted;
		int recordInputSource;
		boolean speakerPhoneOn;
		boolean topProcess;

		public SetAudioParamsRunnable(boolean playbackStarted, int playbackStreamType, boolean recordStarted, int recordInputSource, boolean speakerPhoneOn, boolean topProcess) {
			this.playbackStarted = playbackStarted;
			this.playbackStreamType = playbackStreamType;
			this.recordStarted = recordStarted;
			this.recordInputSource = recordInputSource;
			this.speakerPhoneOn = speakerPhoneOn;
			this.topProcess = topProcess;
		}

		@Override
		public void run() {
			audioMonitor.reportEvent(TAG, "SetAudioParams. playbackStarted: " + playbackStarted + ", recordStarted: " + recordStarted);

			// Only the three booleans are compared; if none differ, nothing is reconfigured,
			// including stream type and volume.
			if (audioParams.playbackStarted == playbackStarted && audioParams.recordStarted == recordStarted && audioParams.speakerPhoneOn == speakerPhoneOn) {
				audioMonitor.reportEvent(TAG, "no need to configures audio session");
				return;
			}

			// Entering a call: voice-call stream type, track and record disabled before focus and
			// mode change, and in channel mode the upstream path is started.
			if (recordStarted && !audioParams.recordStarted) {
				AudioMonitor.getInstance().reportEvent(TAG, "Start voice call");
				audioParams.playbackStreamType = android.media.AudioManager.STREAM_VOICE_CALL;
				audioParams.recordInputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

				if (trackWriter != null) {
					trackWriter.disableAudioTrack();
				}
				if (recordReader != null) {
					recordReader.disableAudioRecord();
				}

				startVoiceCall();

				if (USE_CHANNEL) {
					startIn();
				}
			} else if (!recordStarted) {
				Log.d(TAG, "Move to music audio");
				audioParams.playbackStreamType = android.media.AudioManager.STREAM_MUSIC;
				audioParams.recordInputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			}

			// The volume is reloaded for the stream type chosen above, defaulting to the device
			// maximum; only the part up to maxVolume goes to the device.
			maxVolume = androidAudioManager.getStreamMaxVolume(audioParams.playbackStreamType);
			currentVolume = PreferenceManager.getDefaultSharedPreferences(NuboParams.getInstance().context)
					.getInt("volume_" + audioParams.playbackStreamType, maxVolume);
			androidAudioManager.setStreamVolume(audioParams.playbackStreamType, Math.min(currentVolume, maxVolume), 0);

			// Leaving a call: tears down the upstream path and ends the voice call. If the
			// activity is paused, its socket is also closed on the main thread.
			if (!recordStarted && audioParams.recordStarted) {
				AudioMonitor.getInstance().reportEvent(TAG, "End voice call");

				if (nuboClientActivity.paused) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new CloseSocketTask(nuboClientActivity));
				}

				if (trackWriter != null) {
					trackWriter.disableAudioTrack();
				}

				if (recordReader != null) {
					recordReader.disableAudioRecord();
				}

				if (USE_CHANNEL) {
					stopIn();
				}

				endVoiceCall();
			}

			Log.d(TAG, "speakerPhoneOn: " + speakerPhoneOn + ", audioParams.speakerPhoneOn: " + audioParams.speakerPhoneOn);
			// A speaker change overrides the stream type: voice-call only with the speaker off
			// during recording, music otherwise. This happens after the volume was read for the
			// earlier type.
			if (speakerPhoneOn != audioParams.speakerPhoneOn) {
				Log.d(TAG, "setSpeakerphoneOn: " + speakerPhoneOn);
				audioParams.speakerPhoneOn = speakerPhoneOn;
				if (!audioParams.speakerPhoneOn && recordStarted) {
					audioParams.playbackStreamType = android.media.AudioManager.STREAM_VOICE_CALL;
				} else {
					audioParams.playbackStreamType = android.media.AudioManager.STREAM_MUSIC;
				}
			}

			// Recorded only after all transitions, because the checks above compare against the
			// previous values.
			audioParams.playbackStarted = playbackStarted;
			audioParams.recordStarted = recordStarted;

			int audioSessionID = 0;

			// The record is set up first so its session ID can be handed to the track writer; with
			// no reader the writer gets 0.
			if (recordReader != null) {
				recordReader.setAudioRecord();
				audioSessionID = recordReader.audioSessionID;
			}

			if (trackWriter != null) {
				trackWriter.audioSessionID = audioSessionID;
				trackWriter.setAudioTrack();
			}
		}
	};

	/**
	 * Debounces parameter changes: each call cancels the pending timer and schedules a new one 200
	 * ms later, so only the last call in a burst runs.
	 */
	public void setAudioParams(boolean playbackStarted, int playbackStreamType, boolean recordStarted, int recordInputSource, boolean speakerPhoneOn, boolean topProcess) {
		synchronized (this) {
			long now = System.currentTimeMillis();

			if (setAudioParamsTimer != null) {
				setAudioParamsTimer.cancel();
				setAudioParamsTimer = null;
			}

			final SetAudioParamsRunnable runnable = new SetAudioParamsRunnable(playbackStarted, playbackStreamType, recordStarted, recordInputSource, speakerPhoneOn, topProcess);
			setAudioParamsTimer = new Timer();
			setAudioParamsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The first run while debugEnabled is false sets it and asks for RECORD_AUDIO
					// through Dexter; the runnable then runs whether permission is granted or
					// denied.
					if (!ClientApp.debugEnabled) {
						ClientApp.debugEnabled = true;
						// Marks a permission request in progress on the activity until one of the
						// listener callbacks clears it.
						nuboClientActivity.locationPermissionRequested = true;

						PermissionListener permissionListener = new PermissionListener() {
							@Override public void onPermissionGranted(PermissionGrantedResponse response) {
								nuboClientActivity.locationPermissionRequested = false;
								runnable.run();
							}

							@Override public void onPermissionDenied(PermissionDeniedResponse response) {
								Log.e(TAG, "onPermissionDenied");
								nuboClientActivity.locationPermissionRequested = false;
								runnable.run();
							}

							@Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
								Log.e(TAG, "onPermissionRationaleShouldBeShown");
								// Continues straight to the system prompt without showing a
								// rationale.
								token.continuePermissionRequest();
							}
						};

						Dexter.withActivity(nuboClientActivity)
								.withPermission(Manifest.permission.RECORD_AUDIO)
								.withListener(permissionListener)
								.check();
					} else {
						runnable.run();
					}
				}
			}, 200);
			lastSetAudioParams = now;
		}
	}

	/**
	 * Starts the gstreamer threads and establishes necessary connections.
	 */
	public void start() {
		audioMonitor.reportEvent(TAG, "Starting");

		// In channel mode the upstream objects are left to startIn; trackWriter is always created
		// here.
		gstOut = new GstControl("GSTOut", nuboClientActivity);
		if (!USE_CHANNEL) {
			gstIn = new GstControl("GSTIn", nuboClientActivity);
			recordReader = new RecordReader(audioParams, IN_SAMPLE_RATE);
		}
		trackWriter = new TrackWriter(audioParams, OUT_SAMPLE_RATE);

		// Creates the connections for the transport chosen in the constructor; in channel mode
		// only the downstream connection exists at this point.
		if(USE_TLS) {
			tlsOut = new AudioTLSConnection("AudioTLSOut", PAYLOAD_AUDIO_DOWNSTREAM, inetAddress, mIsSSL, mSessionID, mEmail);
			tlsIn = new AudioTLSConnection("AudioTLSIn", PAYLOAD_AUDIO_UPSTREAM, inetAddress, mIsSSL, mSessionID, mEmail);
		} else if (USE_CHANNEL) {
			// Upstream and downstream share the same channel object.
			audioChannel = nuboClientActivity.openChannel(0, 4, 0);
			channelOut = new AudioChannelConnection("AudioChannelOut", PAYLOAD_AUDIO_DOWNSTREAM, audioChannel, mSessionID, mEmail);
		} else {
			rtpOut = new AudioRTPConnection("AudioRTPOut", PAYLOAD_AUDIO_DOWNSTREAM, inetAddress, mSessionID, mEmail, audioParams, audioToken);
			rtpIn = new AudioRTPConnection("AudioRTPIn", PAYLOAD_AUDIO_UPSTREAM, inetAddress, mSessionID, mEmail, audioParams, audioToken);
		}

		synchronized (fifoSync) {
			fifoidx++;
		}

		//start audio out
		if (trackWriter != null) {
			// Consumers start before the pipeline: the writer reads decoded PCM from the audio
			// pipe, and the connection writes network data into the net pipe.
			trackWriter.start(gstOut.getAudioFDRead());
		}
		if(USE_TLS)
			tlsOut.start(gstOut.getNetFDWrite());
		else if (USE_CHANNEL)
			channelOut.start(gstOut.getNetFDWrite(), gstOut);
		else {
			rtpOut.start(gstOut.getNetFDWrite(), gstOut);
		}

		// Downstream decoding yields 48 kHz stereo S16LE for the writer, the same rate
		// OUT_SAMPLE_RATE gives it.
		String pipeline = null;
		if(USE_TLS) {
			if (trackWriter != null) {
				pipeline = " fdsrc fd=" + gstOut.getNetFD()[0] + " ! opusparse    ! opusdec  ! audio/x-raw,rate=" + OUT_SAMPLE_RATE + ",format=S16LE,channels=2  ! fdsink fd=" + gstOut.getAudioFD()[1];
			} else {
				pipeline = " fdsrc fd=" + gstOut.getNetFD()[0] + " ! opusparse    ! opusdec  ! audioconvert ! audioresample ! autoaudiosink ";
			}

			gstOut.start(pipeline);
		} else {
			// Without a writer, the pipeline is started only once the RTP connection reports its
			// UDP port, and it plays through OpenSL directly.
			if (trackWriter == null) {
				rtpOut.setRTPConnectedEvent(new AudioRTPConnection.RTPConnectedEvent()
				{
					@Override
					public void onConnected(int port) {
						String pipeline = "udpsrc port=" + port + " caps=\"application/x-rtp, media=(string)audio, clock-rate=(int)48000, " +
								"encoding-name=(string)OPUS, encoding-params=(string)2, channels=(int)2, payload=(int)96\" " +
								" ! rtpopusdepay ! opusdec ! audioconvert ! openslessink buffer-time=20000 latency-time=5000  ";
						gstOut.start(pipeline);
					}
				});
			}
			else {
				// Channel and RTP modes both push RTP-wrapped Opus (payload 96, 48 kHz, stereo)
				// into appsrc.
				pipeline = "appsrc name=\"app_source\" caps=\"application/x-rtp, media=(string)audio, clock-rate=(int)48000, " +
						"encoding-name=(string)OPUS, encoding-params=(string)2, channels=(int)2, payload=(int)96\" format=3 ! " +
						"rtpopusdepay " +
						" !  opusdec ! audio/x-raw,rate=" + OUT_SAMPLE_RATE + ",format=S16LE,channels=2  ! fdsink fd=" + gstOut.getAudioFD()[1];
				gstOut.start(pipeline);
			}
		}

		// Outside channel mode, the upstream connection reads encoded audio from gstIn's net pipe.
		if (USE_TLS) {
			tlsIn.start(gstIn.getNetFDRead());
		} else if (!USE_CHANNEL) {
			rtpIn.start(gstIn.getNetFDRead(), null);
		}

		if (!USE_CHANNEL) {
			// With a reader, PCM arrives through appsrc at 8 kHz mono; otherwise the pipeline
			// captures from autoaudiosrc and resamples before encoding.
			String gstIn_pipeline = (recordReader != null) ?
				"appsrc name=\"app_source\" format=2 ! rawaudioparse use-sink-caps=false format=pcm pcm-format=s16le sample-rate=8000 num-channels=1 !" +
				"audioconvert ! audio/x-raw,channels=1,clock-rate=8000 ! opusenc audio-type=voice frame-size=20 ! fdsink fd=" + gstIn.getNetFD()[1] :
				" autoaudiosrc  !audioconvert ! audioresample ! audio/x-raw,channels=1,clock-rate=8000 ! opusenc bitrate=32000 audio-type=voice bitrate-type=0 inband-fec=true ! fdsink fd=" + gstIn.getNetFD()[1];
			gstIn.start(gstIn_pipeline);

			//start audio in
			if(recordReader != null)
				recordReader.start(gstIn.getAudioFDWrite(), gstIn);
		}

		// Assigned last; parameter changes that arrive earlier would find it null.
		androidAudioManager = (android.media.AudioManager) nuboClientActivity.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Ends an active call first so focus and mode are restored, then stops producers and
	 * consumers, then connections, then pipelines. Every field is nulled, so start() can build a
	 * fresh set.
	 */
	public void stop() {
		audioMonitor.reportEvent(TAG, "Stopping");

		if (audioParams.recordStarted) {
			endVoiceCall();
			audioParams.recordStarted = false;
		}

		if(recordReader != null) {
			recordReader.stop();
			recordReader = null;
		}

		if (trackWriter != null) {
			trackWriter.stop();
			trackWriter = null;
		}

		// The channel reference is dropped here without a call on it.
		if (audioChannel != null) {
			audioChannel = null;
		}

		if (channelIn != null) {
			channelIn.stop();
			channelIn = null;
		}
		if (channelOut != null) {
			channelOut.stop();
			channelOut = null;
		}
		if(tlsIn != null) {
			tlsIn.stop();
			tlsIn = null;
		}
		if(tlsOut != null) {
			tlsOut.stop();
			tlsOut = null;
		}
		if (rtpIn != null) {
			rtpIn.stop();
			rtpIn = null;
		}
		if (rtpOut != null) {
			rtpOut.stop();
			rtpOut = null;
		}

		if(gstIn != null) {
			gstIn.stop();
			gstIn = null;
		}
		if(gstOut != null) {
			gstOut.stop();
			gstOut = null;
		}
	}
}
