/*
 * Shows a waiting screen after a passcode, biometric or OTP reset request. It displays the virtual
 * email and picks a title from the reset flags, and its cancel button goes to
 * ResetPasscodeCancelListener. Each resume makes cancel clickable again and runs the validation
 * check again.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.client.support2.GeneralUtils;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.util.NuboActivity;

public class ResetPasscodePending extends NuboActivity {
    public Button cancelBtn;
    public final ResetPasscodeCancelListener cancelListener = new ResetPasscodeCancelListener(this);

    @Override
    public final void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

         setContentView (R.layout.reset_passcode_wait);
        GeneralUtils.setScreenBackground(findViewById(R.id.resetPasscodeWaitRelativeLayout));

      // On extra-large screens this clears any fixed orientation, so the screen can rotate.
      if(ClientApp.isXlarge){
          setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
      TextView emailTV = findViewById(R.id.activationEmailTextViewEmail);
      cancelBtn = findViewById(R.id.resetPasscodeCancelBtnBtn);
      // Shows the address the reset message was sent to, taken from getVirtualEmail.
      emailTV.setText(NuboParams.getInstance ().getVirtualEmail());
      cancelBtn.setOnClickListener(cancelListener);
      // resetBiometricFlag takes priority over resetOtpFlag in choosing the title; if neither is set, the
      // layout's default text stays.
      if (NuboParams.getInstance().resetBiometricFlag){
          TextView title = findViewById(R.id.activationTextViewEmail);
          title.setText(getResources().getString(R.string.resetBiometricent));
      }else if (NuboParams.getInstance().resetOtpFlag){
          TextView title = findViewById(R.id.activationTextViewEmail);
          title.setText(getResources().getString(R.string.resetOTPSent));
      }
    }
    
    
    @Override
    public final void onResume() 
    {
      
      super.onResume ();
        // Clicking is restored on every resume, so cancel works again when the user returns to
        // this screen.
        cancelBtn.setClickable(true);
        // Validation runs again on each resume, with true and no third argument.
        LoginController.getInstance().checkValidation(this, true, null);
        boolean antivirusReady = NuboParams.getInstance().checkAntivirus;

    }
}
