/*
 * Screen shown when a session is already active, offering cancel and close-session buttons that
 * share one ActiveSessionClickListener. Back stops LoginController validation and finishes the
 * activity. Resume makes the cancel button clickable again.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.NuboActivity;

import app.client.support2.GeneralUtils;

public class ActiveSession extends NuboActivity {
    public final ActiveSessionClickListener clickListener = new ActiveSessionClickListener(this);
    public Button cancelButton;
    public Button closeSessionButton;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_session);


        GeneralUtils.setScreenBackground(findViewById(R.id.activationRelativeLayout));
        if (ClientApp.isXlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        cancelButton = ((Button)findViewById(R.id.cancelBtn));
        cancelButton.setOnClickListener(clickListener);
        closeSessionButton = ((Button)findViewById(R.id.closeSessBtn));
        closeSessionButton.setOnClickListener(clickListener);

        // Unless screen capture is enabled, FLAG_SECURE blocks screenshots of this window and
        // keeps it off non-secure displays.
        if (!NuboParams.getInstance().screenCaptureEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    public void onBackPressed()
    {
        // Validation is stopped before finishing, the same as on the activation-link screen.
        LoginController.getInstance().stopValidation();
        finish();
    }

    public void onResume() {
        super.onResume();
        cancelButton.setClickable(true);
    }
}
