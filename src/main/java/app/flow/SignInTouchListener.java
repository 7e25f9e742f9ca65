/*
 * Hides the keyboard on every touch of the view it is set on, then returns false so the touch
 * still reaches the view's normal handling.
 */
package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.SignIn;

public final class SignInTouchListener implements View.OnTouchListener {

    public final SignIn signIn;

    public SignInTouchListener(final SignIn signIn) {
        this.signIn = signIn;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        signIn.hideKeyboard();
        return false;
    }
}
