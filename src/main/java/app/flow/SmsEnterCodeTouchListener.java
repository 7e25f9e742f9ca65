package app.flow;

import android.view.MotionEvent;
import android.view.View;

import com.taldalio.login.SMSEnterCode;

/**
 * Hides the keyboard when the SMS Enter Code screen is touched.
 */
public final class SmsEnterCodeTouchListener implements View.OnTouchListener {

    public final SMSEnterCode enterCode;

    public SmsEnterCodeTouchListener(final SMSEnterCode enterCode) {
        this.enterCode = enterCode;
    }

    /**
     * Returning false leaves the touch unconsumed, so the screen's other views still get the event
     * after the keyboard is hidden.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        SMSEnterCode.hideKeyboard(enterCode);
        return false;
    }

}
