/*
 * Hides the activation screen's keyboard on every touch. Returning false leaves the event
 * unconsumed, so the touched view still handles it normally.
 */
package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.ExistingUserActivation;

public final class ActivationTouchListener implements View.OnTouchListener {
    public final ExistingUserActivation activation;

    public ActivationTouchListener(ExistingUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ExistingUserActivation.hideKeyboard(this.activation);
        return false;
    }
}
