/*
 * Sign-in management API call whose callback posts a SignInResponseTask with the reply to the
 * SignIn screen's handler.
 */
package app.flow;

import com.taldalio.api.MgmtApiCall;
import com.taldalio.login.SignIn;

import org.json.JSONObject;

public final class SignInRequest extends MgmtApiCall {
    public final SignIn signIn;

    public SignInRequest(final SignIn signIn, final String url) {
        super(true, url, null, false);
        this.signIn = signIn;
    }

    @Override
    public void callback(final JSONObject jsonObject) {
        signIn.handler.post(new SignInResponseTask(this, jsonObject));
    }
}
