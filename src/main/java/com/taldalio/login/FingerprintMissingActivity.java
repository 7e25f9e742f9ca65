package com.taldalio.login;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import app.client.support2.GeneralUtils;
import app.flow.SecuritySettingsClickListener;

import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

/**
 * Blocking screen shown when the login needs a fingerprint and none is enrolled. The button opens
 * the security settings; once a fingerprint is enrolled the login resumes on the welcome screen.
 */
public class FingerprintMissingActivity extends NuboActivity {

    public static final String TAG = "nubo.FingerprintMissing";

    public Button mSettingsBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_missing);
        mSettingsBtn = (Button) findViewById(R.id.settingsBtn);
        mSettingsBtn.setOnClickListener(new SecuritySettingsClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener makes the button unclickable while the settings are open.
        mSettingsBtn.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission("android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            if (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
                Log.i(TAG, "Fingerprint enrolled, resuming login");
                GeneralUtils.openScreen(this, WelcomeScreen.class);
            }
        }
    }
}
