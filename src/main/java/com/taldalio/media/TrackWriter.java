/*
 * Plays a stream of raw 16-bit stereo PCM read from a file descriptor through an Android
 * AudioTrack, optionally boosted by a LoudnessEnhancer on the track's audio session. start builds
 * the track via setAudioTrack, then launches a reader thread that copies 1024-byte chunks from the
 * descriptor into the track until end of stream, an error or stop. syncObj guards the track, the
 * enhancer and the audioTrackCreated flag, which that thread shares with callers that recreate,
 * disable or stop playback. Each read and write is reported to the AudioMonitor singleton, marked
 * silent when the chunk is all zero bytes.
 */
package com.taldalio.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class TrackWriter {
	private static String TAG = "TrackWriter";
	/**
	 * Playback buffer length, which the constructor turns into a byte count for the track.
	 */
	private static final float bufferSizeInMs= 50.0f;
	private int OUT_SAMPLE_RATE;
	/**
	 * Lock for audioTrack, loudnessEnhancer and audioTrackCreated, which both the reader thread
	 * and the public methods touch.
	 */
	private Object syncObj = new Object();
	private AudioTrack audioTrack;
	/**
	 * Reader loop flag; stop clears it so the thread exits.
	 */
	private boolean status = true;
	private AudioManager.AudioParams audioParams;
	private BufferedInputStream fis = null;
	private Thread inputReading = null;
	private int wroteFrames = 0;
	private int outBufferSize;
	private AudioMonitor audioMonitor;

	/**
	 * Raised on every new track so the reader thread drops the backlog pending in the descriptor
	 * before its next write.
	 */
	private boolean audioTrackCreated = false;

	private int capacity=0;
	private int playCapacity=0;
	
    // AGC
    private LoudnessEnhancer loudnessEnhancer = null;
    /**
     * Enhancer target in millibels; zero or below means no enhancer is kept.
     */
    private int targetGain = 0;
    /**
     * Session the track and enhancer attach to; once taken from the first track it is passed to
     * later tracks so they share it.
     */
    public int audioSessionID = 0;

	public TrackWriter(AudioManager.AudioParams audioParams, int sampleRate) {
		this.audioParams = audioParams;
		OUT_SAMPLE_RATE = sampleRate;
		// 50 ms of audio at 4 bytes per stereo 16-bit frame, so at 48000 Hz this is 48000 * 4 *
		// 0.05 = 9600 bytes. The minimum size queried below is only logged, not applied.
		this.outBufferSize = (int) (sampleRate * 4 * (bufferSizeInMs/1000));
		int minBufferSize =AudioTrack.getMinBufferSize(sampleRate,
										AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		 		
	 	Log.i(TAG, "bufferSizeInMs: "+((int) bufferSizeInMs)+", outBufferSizeInBytes: " + outBufferSize+", minBufferSize: "+minBufferSize);
		
	 	audioMonitor = AudioMonitor.getInstance();
	}

	/**
	 * Releases the track and enhancer without making new ones; the reader thread keeps reading but
	 * skips its writes while audioTrack is null.
	 */
	public void disableAudioTrack(){
		Log.e(TAG, "disableAudioTrack");
		synchronized (syncObj) {
			if (audioTrack != null) {
				AudioMonitor.getInstance().reportEvent(TAG, "Delete old AudioTrack");
				audioTrack.release();
				audioTrack = null;
			}

			if(loudnessEnhancer!=null){
				loudnessEnhancer.release();
				loudnessEnhancer=null;
			}
		}
	}

	/**
	 * Replaces any current track with a fresh one that starts playing at once and raises
	 * audioTrackCreated; the enhancer is rebuilt only when an earlier setLoudness left a positive
	 * target gain.
	 */
	public void setAudioTrack(){
		Log.e(TAG, "setAudioTrack. playbackStreamType: "+audioParams.playbackStreamType+", playbackStarted: "+audioParams.playbackStarted);
		AudioMonitor.getInstance().reportEvent(TAG, "setAudioTrack. playbackStreamType: "+audioParams.playbackStreamType);

		synchronized (syncObj) {
			if (audioTrack != null) {
				AudioMonitor.getInstance().reportEvent(TAG, "Delete old AudioTrack");
				audioTrack.release();
				audioTrack = null;
			}

			if(loudnessEnhancer!=null){
				loudnessEnhancer.release();
				loudnessEnhancer=null;
			}

			// create android audio track
			wroteFrames = 0;	 // reset write count
			int bufferSizeInBytes = outBufferSize;

			Log.i(TAG, "setAudioTrack. bufferSizeInBytes:"+bufferSizeInBytes+", OUT_SAMPLE_RATE: "+OUT_SAMPLE_RATE);


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes.Builder attributesBuilder;
				// Music streams get media usage; every other stream type is treated as
				// voice-communication speech.
				if (audioParams.playbackStreamType == android.media.AudioManager.STREAM_MUSIC) {
					attributesBuilder = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
				} else {
					attributesBuilder = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
				}

				AudioAttributes attr = attributesBuilder.build();
				AudioFormat f = new AudioFormat.Builder().setSampleRate(OUT_SAMPLE_RATE)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();

				// Assume we are using AudioTrack.MODE_STREAM
				audioTrack = new AudioTrack(attr, f, bufferSizeInBytes, AudioTrack.MODE_STREAM, audioSessionID);

				audioTrackCreated = true;
				audioTrack.play();
				Log.e(TAG, "Start AudioTrack. audioSessionID: "+audioSessionID);
				AudioMonitor.getInstance().reportEvent(TAG, "AudioTrack created.");

			} else {
				// Older platforms take the stream type directly and are not given audioSessionID.
				audioTrack = new AudioTrack(audioParams.playbackStreamType, OUT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);

				audioTrackCreated = true;
				audioTrack.play();

				AudioMonitor.getInstance().reportEvent(TAG, "AudioTrack created.");
			}

			if(audioSessionID==0){
				 	audioSessionID = audioTrack.getAudioSessionId();
			}

			if(targetGain>0) {
			   try {
					loudnessEnhancer = new LoudnessEnhancer(audioSessionID);
					loudnessEnhancer.setTargetGain(targetGain);
					loudnessEnhancer.setEnabled(true);
			   }
			   catch (Exception e){
				   Log.e(TAG, "setLoudness exception",e);
			   }
		    }
			else{
				loudnessEnhancer=null;
			}
		}
	}

	public void setLoudness(int gain){
		try{
			// Gain arrives in whole units and is scaled by 1000, so 3 becomes a 3000 millibel
			// target.
			targetGain = gain*1000; //mb
			if(targetGain>0){
				// An existing enhancer is reused and only its target is updated.
				if(loudnessEnhancer==null){
						if(audioSessionID==0){
							audioSessionID = audioTrack.getAudioSessionId();
						}

					loudnessEnhancer = new LoudnessEnhancer(audioSessionID);
				}

				loudnessEnhancer.setTargetGain(targetGain);
				loudnessEnhancer.setEnabled(true);
			}
			else {
				if(loudnessEnhancer!=null) {
					// Reached for a zero or negative target: the enhancer is turned off and
					// released rather than kept at no gain.
					loudnessEnhancer.setTargetGain(targetGain); //disable
					loudnessEnhancer.setEnabled(false);

					loudnessEnhancer.release();
					loudnessEnhancer = null;

				}
			}
		}
		catch (Exception e){
			Log.e(TAG, "setLoudness exception",e);
		}
	}

	public void start(final FileDescriptor writerDescriptor) {

		AudioMonitor.getInstance().reportEvent(TAG, "Starting");
		
		setAudioTrack();

	    final FileInputStream fileStream = new FileInputStream(writerDescriptor);
	    fis = new BufferedInputStream(fileStream);
	    
	    inputReading = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buf = new byte[1024];
					int rd;
					while(status) {
											    
						try {
							// Blocks until data arrives; stop closes fis, which makes this read
							// throw.
							rd = fis.read(buf, 0, buf.length);
						} catch (IOException e) {
							// After stop the exception is expected: continue re-tests status, now
							// false, and leaves the loop.
							if (!status) {
								Log.i(TAG, "Fifo closed...");
								continue;
							} else {
								throw e;
							}
						}

						if (rd < 0) {
							Log.i(TAG, "End of stream");
							break;
						}

							// check if the buffer contains all zero's
							boolean silent = true;
							// Only the rd bytes just read are checked, so a zero-length read
							// counts as silent.
							for (int i=0; i<rd; i++){
								if (buf[i] != 0){
									silent = false;
									break;
								}
							}
							audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("TrackWriter.fifo.read ",
									"Read " + rd + " bytes.", silent, false, 150));

							synchronized (syncObj){

								// Dropping what is already queued keeps old audio from delaying
								// the start of the new track.
								if (audioTrackCreated) {
									// skip to end of buffered data so it doesnt play
									audioTrackCreated = false;
									int skippedBytes = fileStream.available();
									audioMonitor.reportEvent(TAG, "audioTrackCreated skipping fileStream available bytes: "+skippedBytes);
									fileStream.skip(skippedBytes);
								}

								if (audioTrack != null) {

									// write the received audio bytes
                                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                                        Log.d(TAG, "audioTrack state:" + audioTrack.getState());
                                    }
                                    // Stream-mode write of exactly the bytes read; the returned
                                    // count, negative on error, is only reported.
                                    int written = audioTrack.write(buf, 0, rd);
									audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("TrackWriter.audio.write ", "Wrote "+written+" bytes.", silent, false, 150));
                                }
							}
					}
				} catch (IOException e) {
					Log.e(TAG, "Error while reading from input stream", e);
					AudioMonitor.getInstance().reportEvent(TAG, "IOException: "+e.getMessage());
				} finally {
						
					AudioMonitor.getInstance().reportEvent(TAG, "Finishing thread");
					
					// However the loop ended, the track and enhancer are released under the lock
					// before the stream is closed.
					synchronized (syncObj){
            	
                		if (audioTrack != null) {
                	        audioTrack.release();
                	        audioTrack = null;
						}
                		
                		if(loudnessEnhancer != null) {
							loudnessEnhancer.release();
							loudnessEnhancer = null;
						}
            		}
                	
					if (fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							Log.e(TAG, "Unable to close reading stream", e);
						}
				}
			}
	    });
	    
	    inputReading.setName(TAG);
	    inputReading.start();
  	}
	
	/**
	 * Clears status before closing the stream so the reader treats the resulting IOException as a
	 * normal shutdown; the enhancer is left for the reader thread's finally block to release.
	 */
	public void stop() {
		
		AudioMonitor.getInstance().reportEvent(TAG, "stop()");
		
		synchronized (syncObj){

			status = false;

			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}

			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "Unable to close reading stream", e);
				}
		}
	}
}
