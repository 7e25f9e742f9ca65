/*
 * Starts a sign-in attempt when the keyboard's Done action is pressed on the sign-in screen.
 */
package app.flow;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taldalio.login.SignIn;

public final class SignInEditorActionListener implements TextView.OnEditorActionListener {
    public final SignIn signIn;

    public SignInEditorActionListener(SignIn signIn) {
        this.signIn = signIn;
    }

    @Override
    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            signIn.attemptSignIn();
        }

        // Returning false even after handling Done leaves the event unconsumed, so the default
        // editor handling runs as well.
        return false;
    }
}
