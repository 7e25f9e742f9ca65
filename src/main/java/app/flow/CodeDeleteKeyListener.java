package app.flow;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

/**
 * Lets backspace move back across the SMS code digit fields.
 */
public final class CodeDeleteKeyListener implements View.OnKeyListener {
    public final SMSEnterCode code;
    public final int index;

    public CodeDeleteKeyListener(SMSEnterCode code, int index) {
        this.code = code;
        this.index = index;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Every key but DEL, and the key-up of DEL, is ignored.
        if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Only an empty field jumps back. The previous field is cleared and focused, and the
        // keyboard stays open.
        if (this.code.digitFields[this.index].getText().length() == 0) {
            Log.e("SMSEnterCode", "DEL KEY");
            if (this.index > 0) {
                this.code.digitFields[this.index - 1].setText("");
                if (this.code.digitFields[this.index - 1].requestFocus()) {
                    this.code.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
        // Always false, so the key event still reaches the field.
        return false;
    }
}
