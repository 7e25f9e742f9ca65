package com.taldalio.media;

import android.media.AudioRecord;

import com.taldalio.util.Log;

import app.render.OutputStreamManager;

/**
 * AudioRecord that streams captured audio from a background thread in 1024-byte chunks, tagged
 * with its hash and process id.
 */
public class NuboAudioRecord extends android.media.AudioRecord {

	public static final String TAG = "NuboAudioRecord";
	public static final boolean DEBUG_AUDIO_RECORD = false;

	int mBufferElements2Rec = 1024;
	byte[] mAudioData = new byte[mBufferElements2Rec];
	private int mState = 0;
	private boolean mIsRecording = false;
	private Thread mWriteAudioDataThread;
	private final int mAudioRecordHash;
	protected final int mProcessId;

	public NuboAudioRecord(int nHash, int nProcessId, int audioSource, int sampleRateInHz, int channelConfig, 
			int audioFormat, int bufferSizeInBytes) {
		super(audioSource, sampleRateInHz, channelConfig, audioFormat,
				bufferSizeInBytes);
		mWriteAudioDataThread = null;
		mAudioRecordHash = nHash;
		mProcessId = nProcessId;
		mState = getState();
	}

	/**
	 * At most one writer thread per instance, because the reference is never cleared.
	 */
	private void startWriteAudioDataThread(NuboAudioRecord audioRecord) {
		if (mWriteAudioDataThread != null)
			return ;
		mWriteAudioDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioData(audioRecord);
			}
		});
		mWriteAudioDataThread.start();
	}

	private void writeAudioData(NuboAudioRecord audioRecord) {
		while (audioRecord.mIsRecording) { 
			// A read error ends the thread. The loop also ends once mIsRecording is cleared by
			// stop, release or totalRelease.
			int bytesAudioRead = audioRecord.read(audioRecord.mAudioData, 0, audioRecord.mAudioData.length);
			if (bytesAudioRead == AudioRecord.ERROR_INVALID_OPERATION || bytesAudioRead == AudioRecord.ERROR_BAD_VALUE) {
				Log.e(TAG, "Error reading audio data!");
				return ;
			}
			 // send the buffer
			OutputStreamManager.getInstance().sendCmd((byte) 32, mProcessId, Integer.valueOf(audioRecord.mAudioRecordHash), audioRecord.mAudioData, Integer.valueOf(audioRecord.mAudioData.length));
		}
	}
	public int getProcessId() {
		return mProcessId;
	}
	@Override
	public void release() {
		// The flag is cleared before releasing, so the writer loop stops reading.
		mIsRecording = false;
		super.release();
	}

	@Override
	public void startRecording() {
		mState = getState();
		// A record that did not initialize is not started, and no thread is created.
		if (mState != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "startRecording - AudioRecord state is not ready to use!!!");
			return ;
		}
		try {
			Log.v(TAG, "startRecording; mState = " + mState + ", nIsRecording = " + mIsRecording);
			super.startRecording();
		} 
		catch(IllegalStateException ex) {
			Log.e(TAG, "EXCEPTION=", ex);
			return;
		}
		mState = getState();
		// The flag is set only after super.startRecording succeeded, so the writer never runs
		// against an unstarted record.
		mIsRecording = true;
		startWriteAudioDataThread(this);
	}

	@Override
	public void stop() {
		mIsRecording = false;
		super.stop();
	}

	public void totalRelease() {
		Log.v(TAG, "Reached totalRelease");
		mIsRecording = false;
		super.release();
	}
}
