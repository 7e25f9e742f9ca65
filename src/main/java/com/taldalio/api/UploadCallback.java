/*
 * Management API call that hands its JSON response to a LoginTokenRunnable through the given
 * handler. Parsing the token and starting the upload therefore happen on the handler's thread.
 */
package com.taldalio.api;

import android.os.Handler;

import org.json.JSONObject;

public final class UploadCallback extends MgmtApiCall
{
    public final Handler handler;
    public final String path;
    public final UploadFiles uploadFiles;

    public UploadCallback(final UploadFiles uploadFiles, final String request, final Handler handler, final String path) {
        super(false, request, null, false);
        this.uploadFiles = uploadFiles;
        this.handler = handler;
        this.path = path;
    }

    @Override
    public final void callback(final JSONObject originalObject) {
        this.handler.post(new LoginTokenRunnable(this, originalObject));
    }
}
