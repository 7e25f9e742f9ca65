/*
 * Watches one digit field of the SMS code screen, chosen by its index. When the field gains text,
 * the error message is hidden. A field at index 4 or above gathers the text of all digit fields in
 * order and submits it with verifyCode; a lower index moves focus to the next field. Clearing a
 * field does nothing here.
 */
package app.flow;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;

import com.taldalio.login.SMSEnterCode;

public final class CodeDigitWatcher implements TextWatcher {
    public final SMSEnterCode code;
    public final int index;

    public CodeDigitWatcher(SMSEnterCode code, int index) {
        this.code = code;
        this.index = index;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (editable.length() > 0) {
            // Typing hides the error message.
            this.code.errorText.setVisibility(View.INVISIBLE);
            int i;
            StringBuffer buffer;
            SMSEnterCode enterCode;
            // Index 4 is treated as the last field, and a lower index needs a field at index + 1.
            // For example, fields holding 1, 2, 3, 4 and 5 submit "12345".
            if (this.index >= 4) {
                // last digit entered: collect all digits and submit the code
                enterCode = this.code;
                buffer = new StringBuffer();
                for (i = 0; i < enterCode.digitFields.length; i++) {
                    buffer.append(enterCode.digitFields[i].getText().toString());
                }
                SMSEnterCode.verifyCode(enterCode, buffer.toString());
                return;
            }
            // Any other field moves focus to the next one, and the keyboard is kept open.
            if (this.code.digitFields[this.index + 1].requestFocus()) {
                this.code.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }
}
