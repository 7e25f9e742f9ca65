package com.taldalio.api;

import com.taldalio.util.Log;

import org.json.JSONObject;

/**
 * Gets the login token a camera photo upload needs: calls the given validate URL and, when the
 * reply carries a valid token, stores it in the task's filePath (the task's first upload
 * parameter). On any failure filePath stays null.
 */
public final class UploadThread extends Thread {
    public final CameraPhotoUploadTask task;
    public final String url;
    private final MgmtApiCall request;

    public UploadThread(CameraPhotoUploadTask task, String url) {
        super("UploadLoginToken");
        this.task = task;
        this.url = url;
        this.request = new MgmtApiCall(false, url, null, false) {
            @Override
            public void callback(JSONObject json) {
            }
        };
    }

    @Override
    public void run() {
        JSONObject json = request.callUrl(url, null, false);
        String loginToken = UploadFiles.parseLoginToken(json);
        if (loginToken == null) {
            Log.e(CameraPhotoUploadTask.TAG, "UploadThread. no valid login token, error: " + request.getErrorMsg());
        }
        task.filePath = loginToken;
    }

    /**
     * Closes the token request's connection if it is still open.
     */
    public void cancel() {
        request.cancel();
    }
}
