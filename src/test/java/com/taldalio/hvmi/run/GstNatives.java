package com.taldalio.hvmi.run;

import com.taldalio.media.GstControl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native half of the app's GstControl (the libraries gstreamer_android and nubo_audio, which are not in the
 * build), as a Robolectric shadow: use it with {@code @Config(shadows = GstNatives.class)}. No library is loaded
 * and no GStreamer pipeline runs (nativeInit, nativePlay, ... do nothing); each pipe the native code would make
 * (nativeMakePipe: first the network pipe, then the audio pipe) is a named pipe of the system, opened for reading
 * and writing, whose descriptor both ends' getters give. So the Java side (AudioTLSConnection, TrackWriter,
 * RecordReader) reads and writes real pipes that block while empty, where the pipeline would feed or drain them.
 */
@Implements(value = GstControl.class, isInAndroidSdk = false)
public class GstNatives {
    private final List<RandomAccessFile> pipes = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
        // no native libraries to load
    }

    @Implementation
    protected int[] nativeMakePipe(FileDescriptor read, FileDescriptor write) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("gst-pipe").toFile();
        File fifo = new File(dir, "pipe");
        Process mkfifo = new ProcessBuilder("/usr/bin/mkfifo", fifo.getPath()).start();
        if (mkfifo.waitFor() != 0) {
            throw new IOException("mkfifo failed for " + fifo);
        }
        pipes.add(new RandomAccessFile(fifo, "rw"));
        fifo.delete();
        dir.delete();
        return new int[] {-1, -1};
    }

    @Implementation
    protected FileDescriptor getNetFDRead() throws IOException {
        return pipes.get(0).getFD();
    }

    @Implementation
    protected FileDescriptor getNetFDWrite() throws IOException {
        return pipes.get(0).getFD();
    }

    @Implementation
    protected FileDescriptor getAudioFDRead() throws IOException {
        return pipes.get(1).getFD();
    }

    @Implementation
    protected FileDescriptor getAudioFDWrite() throws IOException {
        return pipes.get(1).getFD();
    }

    @Implementation
    protected void nativeClosePipe(int read, int write) {
        // the pipes stay open for threads still blocked on them
    }

    @Implementation
    protected void nativeInit(String description) {
    }

    @Implementation
    protected void nativePlay() {
    }

    @Implementation
    protected void nativePause() {
    }

    @Implementation
    protected void nativeFinalize() {
    }

    @Implementation
    protected void nativePushData() {
    }
}
