package com.taldalio.api;

import android.view.View;

/**
 * Cancel button of the photo upload dialog: hands the cancel request to the upload's cancel
 * thread.
 */
public final class ContainerLayout implements View.OnClickListener {
    public final CameraPhotoUploadTask task;

    public ContainerLayout(CameraPhotoUploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        task.uiHandler.sendEmptyMessage(UploadHandler.MSG_CANCEL);
    }
}
