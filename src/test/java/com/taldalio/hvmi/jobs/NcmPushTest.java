package com.taldalio.hvmi.jobs;

import static com.taldalio.hvmi.run.Push.shown;
import static com.taldalio.hvmi.run.Push.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.taldalio.api.NuboParams;
import com.taldalio.hvmi.run.Activation;
import com.taldalio.hvmi.run.Host;
import com.taldalio.hvmi.run.Push;
import com.taldalio.login.ExistingUserActivation;
import com.taldalio.login.GreetingActivity;
import com.taldalio.login.R;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.login.SelectPasscode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.MgmtStandIn;

/**
 * NCM push: the NCM app's registration id is stored and sent with the activation; its SMS broadcast fills the SMS
 * code screen, which submits the code; its messages (broadcast, or the service it starts) become notifications; a
 * message for another app id is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class NcmPushTest {
    private static final String EMAIL = "dan@example.com";
    private final MgmtStandIn mgmt = new MgmtStandIn();

    @Before
    public void setUp() throws Exception {
        mgmt.start(0);
        mgmt.addUser(EMAIL, "Dan", "Ray", "+1 555 0123");
        mgmt.setSmsApproval(EMAIL, true);
    }

    @After
    public void tearDown() {
        mgmt.stop();
    }

    @Test
    public void registrationSmsCodeAndMessages() {
        Host host = Activation.launch(mgmt);
        GreetingActivity greeting = host.waitFor(GreetingActivity.class, 20000);
        // product settings the app reads from R.string.notificationServiceType ("NCM") and nuboClientFlavor
        NuboParams.getInstance().notificationService = 2;
        NuboParams.getInstance().clientFlavor = "privateFone";
        String app = greeting.getPackageName();

        Push.ncmBroadcast(new Intent("com.taldalio.ncm.REG_EVENT").putExtra("appID", app).putExtra("regID", "R42"));
        greeting.findViewById(R.id.existingUserBtn).performClick();
        ExistingUserActivation form = host.waitFor(ExistingUserActivation.class, 5000);
        ((EditText) form.findViewById(R.id.nuWorkEmail)).setText(EMAIL);
        form.findViewById(R.id.nbSendButton).performClick();
        SMSEnterCode sms = host.waitFor(SMSEnterCode.class, 10000);
        assertEquals("ncm:R42", mgmt.lastRequest("/activate").get("regid"));

        String code = mgmt.lastSmsCode(EMAIL);
        Push.ncmBroadcast(new Intent("com.taldalio.ncm.SMS_EVENT").putExtra("com.taldalio.ncm.SMS_TEXT", "Your activation code: " + code));
        assertEquals(code.substring(4), sms.digitFields[4].getText().toString());
        host.waitFor(SelectPasscode.class, 15000);
        assertEquals(code, mgmt.lastRequest("/activationLink").get("token"));

        Push.ncmBroadcast(new Intent("com.taldalio.ncm.MSG_EVENT").putExtra("appID", app)
                .putExtra("type", "2").putExtra("title", "Eve").putExtra("notifyLocation", "Hi").putExtra("nuboPackageID", "com.example.chat"));
        assertEquals("Eve", title(shown("com.example.chat".hashCode())));
        Push.ncmService(new Intent("com.taldalio.ncm.MSG_EVENT").putExtra("appID", app)
                .putExtra("type", "1").putExtra("title", "Review").putExtra("notifyLocation", "Room 2").putExtra("notifyTime", "15:00")
                .putExtra("nuboPackageID", "com.example.calendar"));
        assertEquals("Review at Room 2", title(shown("com.example.calendar".hashCode())));

        // a message for another app's id is not this app's
        Push.ncmBroadcast(new Intent("com.taldalio.ncm.MSG_EVENT").putExtra("appID", "com.example.other")
                .putExtra("type", "2").putExtra("title", "Mallory").putExtra("nuboPackageID", "com.example.im"));
        assertNull(shown("com.example.im".hashCode()));
    }
}
