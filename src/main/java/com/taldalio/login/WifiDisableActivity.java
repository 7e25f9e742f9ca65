/*
 * Screen shown when sign-in is refused on the current connection. It offers a settings button and
 * runs WifiDisableCheckTask on mHandler. onResume resets checkConnectionCounter and posts the
 * check with no delay. onPause and the back button remove any pending post of it, so nothing stays
 * queued once the screen leaves the front.
 */
package com.taldalio.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import app.flow.OpenSettingsClickListener;
import app.flow.WifiDisableCheckTask;

import com.taldalio.util.NuboActivity;

public class WifiDisableActivity extends NuboActivity {

    public static final String TAG = "nubo.WifiDisable";
    public Handler mHandler = new Handler();
    /**
     * The counter is reset to 0 on every resume.
     */
    public int checkConnectionCounter = 0;
    /**
     * The same Runnable instance is both posted and removed, which is what lets removeCallbacks
     * find it.
     */
    public Runnable checkConnectionType = new WifiDisableCheckTask(this);

    public Button mSettingsBtn;
    
    private View.OnClickListener clickListener = new OpenSettingsClickListener(this);

    @Override
    public void onBackPressed() {
        // remove wifi check callback
        mHandler.removeCallbacks(checkConnectionType);
        // The screen finishes directly instead of calling super.onBackPressed.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_disable_layout);
        mSettingsBtn = (Button) findViewById(R.id.settingsBtn);
        mSettingsBtn.setOnClickListener(clickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove wifi check callback
        mHandler.removeCallbacks(checkConnectionType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initialize check counter
        checkConnectionCounter = 0;
        // start checking the connection type
        mHandler.postDelayed(checkConnectionType, 0);
    }
}
