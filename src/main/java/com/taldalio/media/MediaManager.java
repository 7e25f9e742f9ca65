package com.taldalio.media;

import android.util.SparseArray;

import com.taldalio.client.NuboClientActivity;

import java.util.Stack;

/**
 * Registry of media objects. Players and decoders are keyed by hash or index; audio records and
 * recorders are grouped per process id. SparseArray has no locking.
 */
public class MediaManager {

	public static final boolean DEBUG_MEDIA = false;
	
	private static MediaManager sMediaManager;

	SparseArray<NuboMediaPlayer> mMediaPlayers;
	SparseArray<AudioRecordObj> mAudioRecordObj;
	SparseArray<MediaRecorderObject> mMediaRecorderObject; 
	SparseArray<MediaDecoder> mMediaDecoders;

	private MediaDecoder recentDecoder;
	private int recentDecoderProcess;
	private long recentDecoderTS = 0;

	public class AudioRecordObj { //Holds all of the audio records of the same process id.
		SparseArray<NuboAudioRecord> mAudioRecord;
		public AudioRecordObj(int audioRecordHash, NuboAudioRecord audioRecord) {
			this.mAudioRecord = new SparseArray<NuboAudioRecord>();
			this.mAudioRecord.put(audioRecordHash, audioRecord);
		} 
	}
	public class MediaRecorderObject { //Holds all of the media recorder of the same process id.
		SparseArray<NuboMediaRecorder> mMediaRecorder;
		public MediaRecorderObject(int mediaRecorderHash, NuboMediaRecorder mediaRecorder) {
			this.mMediaRecorder = new SparseArray<NuboMediaRecorder>();
			this.mMediaRecorder.put(mediaRecorderHash, mediaRecorder);
		}
	}

	private MediaManager() { //Singleton
		this.mMediaPlayers = new SparseArray<NuboMediaPlayer>();
		this.mAudioRecordObj = new SparseArray<AudioRecordObj>();
		this.mMediaRecorderObject = new SparseArray<MediaRecorderObject>();
		this.mMediaDecoders = new SparseArray<MediaDecoder>();
	}

	/**
	 * Created lazily on the first call.
	 */
	public static MediaManager getInstance(){
		if (sMediaManager != null){
			return sMediaManager;
		}
		sMediaManager = new MediaManager();
		return sMediaManager;
	}

	// Media Player methods

	public void addMediaPlayer(int hash, NuboMediaPlayer mediaPlayer) {
		this.mMediaPlayers.put(hash, mediaPlayer);
	}

	public NuboMediaPlayer getMediaPlayer(int hash) {
		return this.mMediaPlayers.get(hash);
	}

	public SparseArray<NuboMediaPlayer> getMediaPlayers() {
		return this.mMediaPlayers;
	}

	public void removeMediaPlayer(int hash) {
		this.mMediaPlayers.remove(hash);
	}

	/**
	 * NO_VALUE matches every process. Indices are collected first and removed from the highest
	 * down through the stack, so the lower indices stay valid during removal.
	 */
	public void removeMediaplayersForProcess(int processId) {
		Stack<Integer> indexToRemove = new Stack<Integer>();
		int offset = mMediaPlayers.size(); 
		for (int index = 0; index < offset; index++) {
			NuboMediaPlayer player = this.mMediaPlayers.valueAt(index);
			if (player == null)
				continue;
			if (processId == NuboClientActivity.NO_VALUE || player.getProcessId() == processId) {
				player.totalRelease();
				indexToRemove.push(index);
			}
		}
		while (!indexToRemove.isEmpty()) {
			int index = indexToRemove.pop();
			this.mMediaPlayers.removeAt(index);
		}
	}

	// Audio Record methods

	public NuboAudioRecord getAudioRecord(int mediaRecorderHash, int processId) {
		// The process must have an entry; otherwise arobj is null and a NullPointerException
		// follows.
		AudioRecordObj arobj = this.mAudioRecordObj.get(processId);
		return arobj.mAudioRecord.get(mediaRecorderHash);
	}

	public void addAudioRecord(int audioRecordHash, NuboAudioRecord audioRecord, int processId) {
		AudioRecordObj arobj = this.mAudioRecordObj.get(processId);
		if (arobj == null) {
			this.mAudioRecordObj.put(processId, new AudioRecordObj(audioRecordHash, audioRecord));
		} else {
			arobj.mAudioRecord.put(audioRecordHash, audioRecord);
		}
	}

	public void removeAudioRecorder(int audioRecordHash, int processId) {
		AudioRecordObj arobj = this.mAudioRecordObj.get(processId);
		if (arobj != null)
			arobj.mAudioRecord.remove(audioRecordHash);
	}

	/**
	 * Every matching record is released. The whole per-process entry is removed once, even if only
	 * some of its records matched.
	 */
	public void removeAudioRecordsForProcess(int processId) {
		Stack<Integer> indexToRemove = new Stack<Integer>();
		for (int index = 0; index < mAudioRecordObj.size(); index++) {
			AudioRecordObj arobj = this.mAudioRecordObj.valueAt(index);
			boolean indexOfProcess = true;
			for (int index2 = 0; index2 < arobj.mAudioRecord.size(); index2++) {
				NuboAudioRecord audioRecord = arobj.mAudioRecord.valueAt(index2);
				if (processId == NuboClientActivity.NO_VALUE || processId == audioRecord.getProcessId()) {
					audioRecord.totalRelease();
					if (indexOfProcess) {
						indexToRemove.push(index);
						indexOfProcess = false;
					}
				}
			}
		}
		while (!indexToRemove.isEmpty()) {
			int index = indexToRemove.pop();
			this.mAudioRecordObj.removeAt(index);
		}
	}

	// Media recorder methods

	public NuboMediaRecorder getMediaRecorder(int mediaRecorderHash, int processId) {
		// The process must have an entry; otherwise mrobj is null and a NullPointerException
		// follows.
		MediaRecorderObject mrobj = this.mMediaRecorderObject.get(processId);
		return mrobj.mMediaRecorder.get(mediaRecorderHash);
	}

	public void addMediaRecorder(int mediaRecorderHash, NuboMediaRecorder mediaRecorder, int processId) {
		MediaRecorderObject mrobj = this.mMediaRecorderObject.get(processId);
		if (mrobj == null) {
			this.mMediaRecorderObject.put(processId, new MediaRecorderObject(mediaRecorderHash, mediaRecorder));
		} else {
			mrobj.mMediaRecorder.put(mediaRecorderHash, mediaRecorder);
		}
	}

	public void removeMediaRecorder(int mediaRecorderHash, int processId) {
		MediaRecorderObject mrobj = this.mMediaRecorderObject.get(processId);
		if (mrobj != null)
			mrobj.mMediaRecorder.remove(mediaRecorderHash);
	}

	/**
	 * Matching recorders are released and removed. The per-process entry itself stays, even when
	 * it becomes empty.
	 */
	public void removeMediaRecordersForProcess(int processId) {
		for (int index = 0; index < mMediaRecorderObject.size(); index++) {
			MediaRecorderObject mrobj = this.mMediaRecorderObject.valueAt(index);
			// iterate backwards so removals do not shift the entries still to be visited
			for (int index2 = mrobj.mMediaRecorder.size() - 1; index2 >= 0; index2--) {
				NuboMediaRecorder mediaRecorder = mrobj.mMediaRecorder.valueAt(index2);
				if (processId == NuboClientActivity.NO_VALUE || processId == mediaRecorder.mProcessId) {
					mediaRecorder.totalRelease();
					int keyIndex = mrobj.mMediaRecorder.keyAt(index2);
					mrobj.mMediaRecorder.remove(keyIndex);
				}
			}
		}
	}

	/**
	 * Returns the previous decoder when it came from the same process less than 500 ms earlier and
	 * is of the other kind, audio versus video; otherwise returns null. A zero timestamp, set at
	 * start and after removal, makes the time test fail first, so a null recentDecoder is never
	 * dereferenced.
	 */
	public MediaDecoder addMediaDecoder(int index, MediaDecoder mediaDecoder, int processId) {
		MediaDecoder toRemove = null;
		this.mMediaDecoders.put(index, mediaDecoder);
		long curMS = System.currentTimeMillis();
		if (curMS - recentDecoderTS < 500 && 
				processId == recentDecoderProcess && this.recentDecoder.isAudio() != mediaDecoder.isAudio()) {
			toRemove = recentDecoder;
		}
		recentDecoder = mediaDecoder;
		recentDecoderTS = curMS;
		recentDecoderProcess = processId;
		return toRemove;
	}

	public MediaDecoder getMediaDecoder(int index) {
		return this.mMediaDecoders.get(index);
	}

	/**
	 * Closes the decoder before dropping it, and clears the recent-decoder tracking when it is the
	 * one removed.
	 */
	public void removeMediaDecoder(int index) {
		MediaDecoder mediaDecoder = this.getMediaDecoder(index);
		if (mediaDecoder != null) {
			mediaDecoder.close();
			this.mMediaDecoders.remove(index);
			if (mediaDecoder == this.recentDecoder) {
				this.recentDecoder = null;
				this.recentDecoderTS = 0;
			}
		}
	}

	/**
	 * Same stack pattern as for players: close now, remove from the highest index down.
	 */
	public void removeMediapDecodersForProcess(int processId) {
		Stack<Integer> indexToRemove = new Stack<Integer>();
		for (int index = 0; index < mMediaDecoders.size(); index++) {
			MediaDecoder mediaDecoder = this.mMediaDecoders.valueAt(index);
			if (mediaDecoder == null)
				continue;
			if (processId == NuboClientActivity.NO_VALUE || mediaDecoder.getProcessId() == processId) {
				mediaDecoder.close();
				indexToRemove.push(index);
			}
		}
		while (!indexToRemove.isEmpty()) {
			int index = indexToRemove.pop();
			this.mMediaDecoders.removeAt(index);
		}
	}

}
