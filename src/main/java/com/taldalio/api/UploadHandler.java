package com.taldalio.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taldalio.util.Log;

/**
 * Runs the cancel request of a camera photo upload on the task's own "Cancel Upload" thread, off
 * the UI thread, since it closes network connections: stops the login-token request and the file
 * upload, and cancels the task.
 */
public final class UploadHandler extends Handler {
    public static final int MSG_CANCEL = 1;

    public final CameraPhotoUploadTask task;

    public UploadHandler(CameraPhotoUploadTask task, Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_CANCEL) {
            super.handleMessage(msg);
            return;
        }
        Log.i(CameraPhotoUploadTask.TAG, "Upload cancelled by the user");
        task.uploadThread.cancel();
        if (task.connection != null) {
            task.connection.disconnect();
        }
        task.cancel(true);
    }
}
