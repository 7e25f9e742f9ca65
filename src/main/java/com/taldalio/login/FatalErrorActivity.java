/*
 * Terminal screen showing the device_rooted layout. It turns client logging on when created, and
 * it finishes itself on back and whenever it stops, so it never stays in the back stack.
 */
package com.taldalio.login;

import android.os.Bundle;

import app.client.support2.GeneralUtils;

import com.taldalio.api.ClientApp;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class FatalErrorActivity extends NuboActivity {

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("FatalErrorActivity", "Start FatalErrorActivity");
        ClientApp.loggingEnabled = true;
        this.setContentView(R.layout.device_rooted);
        GeneralUtils.setScreenBackground(this.findViewById(R.id.deviceRootedRL));
    }

    @Override
    public final void onStop() {
        super.onStop();
        finish();
    }
}
