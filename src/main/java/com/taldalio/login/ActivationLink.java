/*
 * Screen telling the user that an activation link was sent to the stored email, with a button to
 * change that email. Each resume makes the button clickable again and asks LoginController to
 * check validation. Back stops validation and finishes the activity.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.NuboActivity;

import app.client.support2.GeneralUtils;

public class ActivationLink extends NuboActivity {
    public final ActivationLinkClickListener changeEmailListener = new ActivationLinkClickListener(this);
    public Button changeEmailButton;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_link_change_email);


        GeneralUtils.setScreenBackground(findViewById(R.id.activationRelativeLayout));
        if (ClientApp.isXlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Shows the stored virtual email as the address the link was sent to.
        TextView emailText = ((TextView)findViewById(R.id.activationEmailTextViewEmail));
        changeEmailButton = ((Button)findViewById(R.id.activationChangeEmailBtn));

        emailText.setText(NuboParams.getInstance().getVirtualEmail());

        changeEmailButton.setOnClickListener(changeEmailListener);

        TextView sentText = ((TextView)findViewById(R.id.activationTextViewEmail));
        String sentTextStr = getResources().getString(R.string.activationSent);
        // From Android N the CSS-colors flag lets inline CSS colors in the string resource render;
        // older versions use the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sentText.setText(Html.fromHtml(sentTextStr, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
        } else {
            sentText.setText(Html.fromHtml(sentTextStr));
        }
    }


    public void onResume()
    {
        super.onResume();
        // The button is made clickable again on every resume, not only at creation.
        changeEmailButton.setClickable(true);
        LoginController controller = LoginController.getInstance();
        controller.checkValidation(this, true, null);
        boolean checkAntivirus = NuboParams.getInstance().checkAntivirus;
    }

    public void onBackPressed()
    {
        // Stopping validation before finishing means the check begun in onResume does not continue
        // after the user backs out.
        LoginController controller = LoginController.getInstance();
        controller.stopValidation();
        finish();
    }
}
