package com.taldalio.hvmi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldalio.api.NuboParams;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Steps;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.login.SMSUserActivation;
import com.taldalio.login.SelectPasscode;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/** Greeting → activate by phone number (its country picked in the list) → SMS code screen → the texted code is accepted → validation succeeds. */
@RunWith(RobolectricTestRunner.class)
public class ActivateByPhoneTest {
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser("bob@example.com", "Bob", "Ray", "+1 202 555 0123");
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void textedCodeActivatesTheDevice() {
        Host host = Activation.launch(mgmt);
        // A product setting the app fills from R.bool.smsActivation (false in this build).
        NuboParams.getInstance().smsActivation = true;
        host.waitFor(GreetingActivity.class, 20000).findViewById(R.id.existingUserBtn).performClick();
        SMSUserActivation phone = host.waitFor(SMSUserActivation.class, 5000);
        // The country picked in the spinner puts its dial code into the field.
        Steps.pick((Spinner) phone.findViewById(R.id.spinnerCountry), new Locale("", "US").getDisplayCountry());
        assertEquals("1", ((EditText) phone.findViewById(R.id.smsCountryCode)).getText().toString());
        ((EditText) phone.findViewById(R.id.smsPhoneNumber)).setText("2025550123");
        phone.findViewById(R.id.nbSendButton).performClick();

        // A wrong code is refused and the fields are cleared for another try.
        SMSEnterCode code = host.waitFor(SMSEnterCode.class, 10000);
        String texted = mgmt.lastSmsCode("+12025550123");
        String wrong = texted.substring(0, 4) + ((texted.charAt(4) - '0' + 1) % 10);
        Steps.keys(code, wrong);
        host.run(1000);
        assertEquals(View.VISIBLE, code.findViewById(R.id.nbErrorTV).getVisibility());
        assertEquals("", ((EditText) code.findViewById(R.id.smsDigit5)).getText().toString());

        // Two digits typed, then one backspace on the empty third clears the second only; a second clears the first.
        Steps.keys(code, texted.substring(0, 2));
        Steps.key(code, KeyEvent.KEYCODE_DEL);
        assertEquals(texted.substring(0, 1), code.digitFields[0].getText().toString());
        assertEquals("", code.digitFields[1].getText().toString());
        assertTrue(code.digitFields[1].isFocused());
        Steps.key(code, KeyEvent.KEYCODE_DEL);
        assertTrue(code.digitFields[0].isFocused());

        Steps.keys(code, texted);
        host.waitFor(SelectPasscode.class, 15000);
        assertEquals("true", mgmt.lastRequest("/activationLink").get("smsActivation"));
    }
}
