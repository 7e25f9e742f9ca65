package com.taldalio.hvmi;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.taldalio.hvmi.run.Host;
import com.taldalio.login.GreetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: with no activation key stored, MainActivity hands over to the library and the greeting shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEndsOnTheGreetingScreen() {
        GreetingActivity greeting = Host.launch().waitFor(GreetingActivity.class, 20000);
        assertEquals(View.VISIBLE, greeting.findViewById(com.taldalio.login.R.id.existingUserBtn).getVisibility());
        assertEquals(View.VISIBLE, greeting.findViewById(com.taldalio.login.R.id.createPlayerBtn).getVisibility());
    }
}
