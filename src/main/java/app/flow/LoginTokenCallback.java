/*
 * Receives the login-token reply during the network test. A non-empty parsed token moves the test
 * to state 3; otherwise it moves to state 8, which stops the test thread, and a toast is shown.
 */
package app.flow;

import android.text.TextUtils;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.api.UploadFiles;
import com.taldalio.login.NetworkTest;

import org.json.JSONObject;

public final class LoginTokenCallback extends MgmtApiCall {

    public final NetworkTest test;

    public LoginTokenCallback(final NetworkTest task, final String url) {
        super(false, url, null, false);
        this.test = task;
    }

    @Override
    public final void callback(JSONObject response) {
        final String loginToken = UploadFiles.parseLoginToken(response);
        if (!TextUtils.isEmpty(loginToken)) {
            test.state = 3;
        } else {
            test.state = 8;
            // runOnUiThread puts the toast on the UI thread, whatever thread this callback runs
            // on.
            test.runOnUiThread(new InvalidTokenToast(this));
        }
    }
}
