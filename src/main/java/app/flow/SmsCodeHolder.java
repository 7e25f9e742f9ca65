/*
 * Holds a fixed reference to an SMS code screen and nothing else.
 */
package app.flow;

import com.taldalio.login.SMSEnterCode;

public final class SmsCodeHolder {
    public final SMSEnterCode smsEnterCode;

    public SmsCodeHolder(SMSEnterCode smsEnterCode) {
        this.smsEnterCode = smsEnterCode;
    }

}
