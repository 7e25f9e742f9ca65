/*
 * Captures mono 16-bit PCM from the microphone and streams it either to a file descriptor or to an
 * AppSrc. The constructor sizes the capture buffer. setAudioRecord builds and starts an
 * AudioRecord on the voice-communication source and attaches the platform echo canceller and gain
 * control. start runs setAudioRecord and then launches a reader thread that pulls 80-byte blocks,
 * can apply a self-tuning software gain, and writes each block out; while recording is off it
 * instead sends a block of zeros about every 20 s. Creation, release and audio reads of the
 * AudioRecord all run under syncObj, so setAudioRecord can rebuild the recorder while the thread
 * is running.
 */
package com.taldalio.media;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.taldalio.util.Log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class RecordReader {
    private static String TAG = "RecordReader";

    /**
     * Null until setAudioRecord builds a recorder, and null again after disableAudioRecordInp
     * releases it; guarded by syncObj.
     */
    private AudioRecord audioRecord;

    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler acousticEchoCanceler;

    /**
     * Lock shared by the reader thread, setAudioRecord, disableAudioRecord and stop around every
     * change to audioRecord and every read from it.
     */
    private Object syncObj = new Object();

    /**
     * Cleared by stop to end the reader loop; nothing sets it back to true.
     */
    private boolean status = true;
    /**
     * Opened by start only when no AppSrc is given; both stop and the reader thread's finally
     * block close it.
     */
    private FileOutputStream fos = null;
    private Thread inputReading = null;

    private static final float bufferSizeInMs = 50;
    /**
     * Capture buffer size in bytes, fixed by the constructor and passed to every AudioRecord that
     * setAudioRecord builds.
     */
    private int inBufferSize;
    private AudioManager.AudioParams audioParams;

    /**
     * When true and no AutomaticGainControl exists, the reader thread scales samples by its own
     * adaptive gain; it also stops setAudioRecord from creating an AutomaticGainControl.
     */
    private boolean manualGain = false;

    /**
     * While non-null, the reader thread skips both software gain and its periodic level check.
     */
    private AutomaticGainControl automaticGainControl = null;
    private int IN_SAMPLE_RATE;
    /**
     * Session id of the current recorder; reset to 0 on each setAudioRecord call and left at 0
     * when recording is off or the recorder fails to initialise.
     */
    public int audioSessionID = 0;

    private AudioMonitor audioMonitor;

    public RecordReader(AudioManager.AudioParams audioParams, int sampleRate) {
        this.audioParams = audioParams;
        IN_SAMPLE_RATE = sampleRate;
        int bytesPerSecond = IN_SAMPLE_RATE*2; // 16 bit

        // Two bytes per mono 16-bit sample, so at 16000 Hz the 50 ms target is 32000 × 0.05 = 1600
        // bytes.
        int inBufferSizeBytes = (int)(bytesPerSecond*(bufferSizeInMs/1000));
        int minBufferSize = AudioRecord.getMinBufferSize(IN_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        float bufSizeMs = bufferSizeInMs;
        // getMinBufferSize returns a negative error code on failure, so only a positive minimum
        // below the target replaces it; e.g. a 1280-byte minimum at 16000 Hz gives 1000×1280/32000
        // = 40 ms.
        if ((minBufferSize>0) && (minBufferSize<inBufferSizeBytes)) {
            inBufferSizeBytes = minBufferSize;
            bufSizeMs = 1000*minBufferSize/bytesPerSecond;
        }

        inBufferSize = inBufferSizeBytes;
        Log.i(TAG, "bufferSizeInMs: " + (int)bufSizeMs + ", inBufferSizeBytes: " + inBufferSizeBytes +
                ", minBufferSize: " + minBufferSize + ", IN_SAMPLE_RATE: "+IN_SAMPLE_RATE);

        audioMonitor = AudioMonitor.getInstance();
    }

    /**
     * Releases the effects before the recorder and nulls each field; callers hold syncObj. A
     * second call does nothing because of the null check.
     */
    private void disableAudioRecordInp() {
        if (audioRecord!=null) {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            AudioMonitor.getInstance().reportEvent(TAG, "Delete old AudioRecord");
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Returns true only on API 24 and later, when the audio service reports the unprocessed-source
     * property as the string "true"; any other value, including null, yields false.
     */
    public static boolean isUnprocessedSupported(Context context) {

        android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            String support = am.getProperty(android.media.AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);

            if (support != null && support.equals(Boolean.toString(true)))
                return true;
        }
        return false;
    }

    /**
     * Public, locked wrapper so other threads can drop the recorder while the reader loop may be
     * using it.
     */
    public void disableAudioRecord() {
        Log.e(TAG, "disableAutioRecord");
        synchronized (syncObj) {
            disableAudioRecordInp();
        }
    }

    /**
     * Rebuilds the recorder from the current audioParams: it always releases the old one first,
     * and creates and starts a new one only when recordStarted is set. It returns false only when
     * the new recorder fails to initialise; turning recording off still returns true.
     */
    public boolean setAudioRecord() {
        audioMonitor.reportEvent(TAG, "setAudioRecord. recordStarted: "+audioParams.recordStarted);
        Log.e(TAG, "setAudioRecord. recordInputSource: "+audioParams.recordInputSource+
                ", recordStarted: "+audioParams.recordStarted);

        synchronized (syncObj) {
            disableAudioRecordInp();

            audioSessionID = 0;
            if(audioParams.recordStarted){
		        // The builder API exists from API 23; older devices use the equivalent constructor
		        // with the same source, rate, channel mask, encoding and buffer size.
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(IN_SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build();

                    audioRecord = new AudioRecord.Builder()
                            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                            .setAudioFormat(audioFormat)
                            .setBufferSizeInBytes(inBufferSize)
                            .build();
                } else {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, IN_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inBufferSize);
                }

                // On failure the uninitialised recorder stays in audioRecord, so the next
                // setAudioRecord or disableAudioRecord call releases it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "Audio Record can't initialize!");
                    return false;
                }

                // Effects attach to the recorder through this session id, so they are created only
                // after the recorder exists.
                audioSessionID = audioRecord.getAudioSessionId();
                Log.e(TAG, "startRecording. sessID: "+audioSessionID);
                if (AcousticEchoCanceler.isAvailable()) {
                    acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionID);
                    Log.e(TAG, "Created AcousticEchoCanceler");
                } else {
                    Log.e(TAG, "AcousticEchoCanceler is not available!");
                }
                // With manual gain on, no AutomaticGainControl is created, which leaves the reader
                // thread to apply its software gain.
                if (!manualGain) {
                    if (AutomaticGainControl.isAvailable()) {
                        automaticGainControl = AutomaticGainControl.create(audioSessionID);
                        Log.e(TAG, "Created AutomaticGainControl");
                    } else {
                        Log.e(TAG, "AutomaticGainControl is not available!");
                    }
                }

                audioRecord.startRecording();

                // On API 29 and later the active configuration can be queried after startRecording
                // to log the capture device and the effects the platform applied.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    AudioRecordingConfiguration conf =
                        audioRecord.getActiveRecordingConfiguration();
                    if (conf!=null)
                    {
                        AudioDeviceInfo audioDevice = conf.getAudioDevice();
                        Log.e(TAG, "Audio capture device: "+audioDevice.getProductName()+
                            " type: "+audioDevice.getType());
                        List<AudioEffect.Descriptor> audioEffects = conf.getEffects();
                        for(int i=0; i < audioEffects.size(); i++) {
                            AudioEffect.Descriptor effect = audioEffects.get(i);
                            Log.e(TAG, "Audio effect: "+effect.name);
                        }
                    } else {
                        Log.e(TAG, "Audio configuration is not available!");
                    }
                }

                // Effects are enabled only after recording has started; the listeners just log
                // enable and control changes.
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.setEnabled(true);
                    Log.e(TAG, "acousticEchoCanceler.getEnabled(): "+
                             acousticEchoCanceler.getEnabled());
                    acousticEchoCanceler.setEnableStatusListener
                        (new AudioEffect.OnEnableStatusChangeListener() {
                            @Override
                            public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
                                Log.e(TAG, "acousticEchoCanceler. enabled: "+enabled);
                            }
                        });
                    acousticEchoCanceler.setControlStatusListener
                        (new AudioEffect.OnControlStatusChangeListener() {
                            @Override
                            public void onControlStatusChange(AudioEffect effect,
                                             boolean controlGranted) {
                                Log.e(TAG, "acousticEchoCanceler. controlGranted: "+
                                             controlGranted);
                            }
                        });
                } else {
                    Log.e(TAG, "NoiseSuppressor is not available!");
                }
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                    Log.e(TAG, "noiseSuppressor.getEnabled(): "+
                             noiseSuppressor.getEnabled());
                    noiseSuppressor.setEnableStatusListener
                        (new AudioEffect.OnEnableStatusChangeListener() {
                            @Override
                            public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
                                Log.e(TAG, "noiseSuppressor. enabled: "+enabled);
                            }
                        });
                    noiseSuppressor.setControlStatusListener
                        (new AudioEffect.OnControlStatusChangeListener() {
                            @Override
                            public void onControlStatusChange(AudioEffect effect,
                                             boolean controlGranted) {
                                Log.e(TAG, "noiseSuppressor. controlGranted: "+
                                             controlGranted);
                            }
                        });
                } else {
                    Log.e(TAG, "NoiseSuppressor is not available!");
                }

                audioMonitor.reportEvent(TAG, "AudioRecord created.");
            } else {
                audioMonitor.reportEvent(TAG, "Recording stopped");
            }
        }
        return true;
    }

    /**
     * Opens the output stream when appSrc is null, builds the recorder, and starts the reader
     * thread; if setAudioRecord fails no thread is started and the stream stays open until stop
     * closes it.
     */
    public void start(final FileDescriptor fd, final AppSrc appSrc) {
        AudioMonitor.getInstance().reportEvent(TAG, "Starting.");
        if (appSrc == null) {
            this.fos = new FileOutputStream(fd);
        }

        if (!setAudioRecord())
            return;

        this.inputReading = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 80 bytes holds 40 16-bit samples in native byte order; buffer receives the
                    // raw read and dst the gained, clamped copy that is sent out.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(80)
                            .order(ByteOrder.nativeOrder());
                    final ByteBuffer dst = ByteBuffer.allocateDirect(80)
                            .order(ByteOrder.nativeOrder());
                    byte[] dstArr = dst.array();

                    // Software gain starts at 1× and is multiplied or divided by 1.5 within the
                    // range 1× to 10×.
                    float manualGainVal=1, manualGainMax=10, manualGainMin=1, manualGainTune=1.5f;
                    int maxAudioLevel = 0, periodCounter = 0;

                    // Counts 100 ms idle sleeps so a keep-alive block goes out on every 200th one.
                    int fifoErrCnt = 0;
                    while (status) {
                            int len;
                            // Checked without the lock for the fast path and checked again inside
                            // it, because setAudioRecord or stop may release the recorder in
                            // between.
                            if (audioParams.recordStarted && (audioRecord != null)) {
                                synchronized (syncObj) {
                                    if (audioRecord == null) {
                                        if (!status)
                                            break;
                                        Log.e(TAG, "audioRecord is null inside recording loop!");
                                        continue;
                                    }
                                    buffer.clear();
                                    // read returns the byte count or a negative error code; a
                                    // value of 0 or less ends the loop below.
                                    len = audioRecord.read(buffer, 80);
                                    boolean calcMaxAudioLevel = true, silent = false;
                                    // the buffer is processed again whenever the manual gain was changed
                                    while (calcMaxAudioLevel) {
                                        // Each pass walks all 40 samples of the buffer, so when
                                        // the gain changes the same block is processed again with
                                        // the new factor.
                                        buffer.position(0);
                                        dst.clear();
                                        silent = true;
                                        while (buffer.hasRemaining()) {
                                            int sample = buffer.getShort();
                                            if (sample != 0)
                                                silent = false;
                                            // Software gain only applies when the platform gain
                                            // control is absent and manual gain is on.
                                            if ((automaticGainControl == null) && manualGain) {
                                                sample = (int) (sample * manualGainVal);
                                            }
                                            if (Math.abs(sample) > maxAudioLevel) {
                                                maxAudioLevel = Math.abs(sample);
                                            }
                                            // Clamps to the 16-bit range, e.g. 30000 at 1.5×
                                            // becomes 45000 and is stored as 32767.
                                            dst.putShort((short) Math.max(Math.min(sample, Short.MAX_VALUE), Short.MIN_VALUE));
                                        }
                                        if (automaticGainControl == null)
                                        {
                                            // Adds 40 samples per pass; after 8000 samples (200
                                            // passes) the peak level is evaluated and reset.
                                            periodCounter += 40;
                                            if (periodCounter >= 8000) {
                                                Log.e(TAG, "max: " + maxAudioLevel +
                                                        ", gain: " + manualGainVal);
                                                if (manualGain) {
                                                    // A quiet peak between 400 and 5000 raises the gain,
                                                    // e.g. a peak of 3000 at 1× gives 1.5× and the block
                                                    // is reprocessed, now peaking at 4500; otherwise the
                                                    // block is not reprocessed.
                                                    if (maxAudioLevel > 400 && maxAudioLevel < 5000 && manualGainVal < manualGainMax) {
                                                        manualGainVal *= manualGainTune;
                                                    } else calcMaxAudioLevel = false;
                                                    // A peak above 15000 lowers the gain by 1.5 and
                                                    // forces another pass over the block, even if the
                                                    // branch above raised it.
                                                    if (maxAudioLevel > 15000 && manualGainVal > manualGainMin) {
                                                        manualGainVal /= manualGainTune;
                                                        calcMaxAudioLevel = true;
                                                    }
                                                    // Keeps the gain from falling below 1×.
                                                    if (manualGainVal < manualGainMin) {
                                                        manualGainVal = manualGainMin;
                                                    }
                                                } else calcMaxAudioLevel = false;
                                                maxAudioLevel = 0;
                                                periodCounter = 0;
                                                // Goes back to reprocess the block; the counter is
                                                // now 0, so the next pass ends the loop after adding
                                                // 40 again.
                                                continue;
                                            }
                                        }
                                        calcMaxAudioLevel = false;
                                    }
                                    audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("RecordReader.audio.read ",
                                            "Read " + len + " bytes.", silent, true, 150));
                                }
                            } else {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                fifoErrCnt++;
                                // About every 20 s of idle time, zeroes dst and falls through so a
                                // full 80-byte block of silence is written; the other idle passes
                                // skip the write.
                                if (fifoErrCnt == 200) { // every 20 sec
                                    len = dstArr.length;
                                    for (int i = 0; i < len; i++) {
                                        dstArr[i] = 0;
                                    }
                                    audioMonitor.reportEvent(TAG, "Sending keep alive.");
                                    fifoErrCnt = 0;
                                } else {
                                    continue;
                                }
                            }
                            // Output goes to the file stream when one was opened; otherwise each
                            // block is copied into a new direct buffer for the AppSrc.
                            if (len > 0) {
                                if (fos != null) {
                                    fos.write(dstArr, 0, len);
                                }
                                else if (appSrc != null) {
                                    ByteBuffer fifoBuffer = ByteBuffer.allocateDirect(len);
                                    fifoBuffer.put(dstArr, 0, len);
                                    MediaBuffer mediaBuffer = new MediaBuffer(fifoBuffer, 0L);
                                    appSrc.addAppSrcBuffer(mediaBuffer);
                                }
                                if (audioParams.recordStarted) {
                                    audioMonitor.reportEvent(audioMonitor.createStreamReadEvent("RecordReader.fifo.write ",
                                            "Wrote " + len + " bytes.", false, false, 150));
                                }
                            } else {
                                // A non-positive read count ends the thread; the finally block
                                // then releases the recorder and closes the stream.
                                Log.e(TAG, "Error recording audio: " + len);
                                break;
                            }

                    } // while(status)
                } catch (IOException ex) {
                    audioMonitor.reportEvent(TAG, "Error while writing to output stream: "+
                            ex.getMessage());
                    Log.e(TAG, "Error while writing to output stream", ex);
                } finally {
                    // Runs however the loop ends, whether by stop, a read error or an IOException,
                    // so the recorder is always released under the lock.
                    audioMonitor.reportEvent(TAG, "Finishing thread");
                    synchronized (syncObj) {
                        disableAudioRecordInp();
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {
                        }
                    }
                    Log.v(TAG, "Recording stopped");
                }
            }
        });
        inputReading.setName(TAG + ".inputReading");
        this.inputReading.start();
    }

    /**
     * Clears status so the reader loop exits, then releases the recorder and closes the stream;
     * the reader thread repeats both in its finally block, and the null check in
     * disableAudioRecordInp makes that second release do nothing.
     */
    public void stop() {
        this.status = false;
        audioMonitor.reportEvent(TAG, "Stopping.");

        synchronized (syncObj) {
            disableAudioRecordInp();
        }
        
        if (this.fos != null) {
            try {
                this.fos.close();
            } catch (IOException ex) {
                Log.e(TAG, "Error closing output stream", ex);
            }
        }
    }
}
