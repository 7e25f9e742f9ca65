package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.SMSUserActivation;

/**
 * Touch listener that is called when the activation screen is touched.
 * This will hide the keyboard if the user touches anywhere on the screen.
 */
public final class SmsActivationTouchListener implements View.OnTouchListener {

    public final SMSUserActivation activation;

    public SmsActivationTouchListener(SMSUserActivation activation) {
        this.activation = activation;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        SMSUserActivation.hideSoftKeyboard(activation);
        // Returning false lets the touch continue to the view under it after the keyboard is
        // hidden.
        return false;
    }

}
