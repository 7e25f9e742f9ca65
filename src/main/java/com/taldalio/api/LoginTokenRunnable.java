/*
 * Runs on the handler thread that UploadCallback posts to. It parses the login token from the
 * server's JSON and, when there is one, starts an UploadTask with the token and the stored path.
 * The UploadFiles activity finishes whether or not the token was valid.
 */
package com.taldalio.api;

import com.taldalio.util.Log;

import org.json.JSONObject;

public final class LoginTokenRunnable implements Runnable
{
    public final UploadCallback owner;
    public final JSONObject json;

    public LoginTokenRunnable(final UploadCallback owner, final JSONObject json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public final void run() {
        String loginToken = UploadFiles.parseLoginToken(this.json);
        if (loginToken != null) {
            new UploadTask(this.owner.uploadFiles.getApplicationContext()).execute(new String[]{ loginToken, this.owner.path });
        }
        else {
            Log.e("nubo.UploadFiles", "login token param is not valid");
        }

        this.owner.uploadFiles.finish();
    }
}
