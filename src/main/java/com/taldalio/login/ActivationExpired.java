/*
 * Screen shown for an expired activation, with a single button leading onward. Both the button
 * label and its target depend on the createuserdisable resource. When it is set, the button leads
 * to SMS or existing-user activation according to smsActivation; otherwise it leads to
 * CreatePlayer. The click handler and the back press route the same way and then finish this
 * activity.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.NuboActivity;

import app.client.support2.GeneralUtils;

public class ActivationExpired
        extends NuboActivity
{
    public Button activateButton;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_expired);


        GeneralUtils.setScreenBackground(findViewById(R.id.activationExpiredRL));
        if (ClientApp.isXlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        activateButton = ((Button)findViewById(R.id.activationExpiredButton));
        // The label follows the same flag that picks the target in the click handler, so the text
        // matches the destination.
        if (getResources().getBoolean(R.bool.createuserdisable)) {
            activateButton.setText(R.string.activateDevice);
        } else {
            activateButton.setText(R.string.createNewPlayer);
        }
    }


    public void myClickHandler(View paramView)
    {
        // Only the activation button is handled; clicks from any other view id do nothing.
        if (paramView.getId() == R.id.activationExpiredButton) {
            if (getResources().getBoolean(R.bool.createuserdisable)) {
                if (NuboParams.getInstance().smsActivation) {
                    GeneralUtils.openScreen(this, SMSUserActivation.class);
                } else {
                    GeneralUtils.openScreen(this, ExistingUserActivation.class);
                }
            } else {
                GeneralUtils.openScreen(this, CreatePlayer.class);
            }
            finish();
        }
    }

    public void onBackPressed()
    {
        if (getResources().getBoolean(R.bool.createuserdisable)) {
            if (NuboParams.getInstance().smsActivation) {
                GeneralUtils.openScreen(this, SMSUserActivation.class);
            } else {
                GeneralUtils.openScreen(this, ExistingUserActivation.class);
            }
        } else {
            GeneralUtils.openScreen(this, CreatePlayer.class);
        }
        finish();
        finish();
    }
}
