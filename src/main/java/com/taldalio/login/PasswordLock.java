/*
 * Shows the locked password or passcode screen. onCreate picks the wording from passcodeType,
 * wires the resend button to ResendUnlockLinkListener and runs a validation check. onResume and
 * onPause each record a session event through Track. customOnClick opens the reset-password
 * address when one is set. showEmailSentDialog shows a confirmation whose OK button closes it.
 */
package com.taldalio.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.flow.DismissDialogListener;
import app.flow.ResendUnlockLinkListener;
import app.client.support2.GeneralUtils;

import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.NuboActivity;

public class PasswordLock extends NuboActivity {

    public TextView lockStatusText;
    public TextView openEmailText;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_lock);

        GeneralUtils.setScreenBackground(findViewById(R.id.epMainLayout));
        lockStatusText = findViewById( R.id.lockPasswordStatusTV);
        openEmailText  = findViewById( R.id.openEmailTV );
        // A passcodeType of 1 selects the password wording; any other value selects the passcode
        // wording.
        if(NuboParams.getInstance().passcodeType== 1) {
            lockStatusText.setText(R.string.password_lock_status);
            openEmailText.setText(R.string.unlock_password);
        }else{
            lockStatusText.setText(R.string.passcode_lock_status);
            openEmailText.setText(R.string.unlock_passcode);
        }
        findViewById(R.id.resendBtn).setOnClickListener(new ResendUnlockLinkListener(this));
        // This runs a validation check with true and no third argument as soon as the screen is
        // built.
        LoginController.getInstance().checkValidation(this, true, null);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        boolean antivirusReady = NuboParams.getInstance().checkAntivirus;
        // Records a resume event; onPause records the matching pause event under its own name.
        Track.getInstance().trackSession("PasswordLockOnResume", 1, "PasswordLock OnResume screen");
    }
    /**
     * This method has the View-taking signature of a click handler. It does nothing when
     * resetPasswordUrl is empty. Otherwise ACTION_VIEW hands the address to whatever app handles
     * it; if no app handles it, startActivity throws ActivityNotFoundException.
     */
    public void customOnClick(View view) {
        if (NuboParams.getInstance().resetPasswordUrl.length()>0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(NuboParams.getInstance().resetPasswordUrl));
            startActivity(intent);
        }
    }

    /**
     * The dialog's fullscreen flag is cleared and its window made transparent, so only the
     * layout's own shape shows. It is not cancelable, so only the OK button's
     * DismissDialogListener closes it.
     */
    public final void showEmailSentDialog(Context context){
        Dialog unlockConfirm = new Dialog (context);
        unlockConfirm.requestWindowFeature (Window.FEATURE_NO_TITLE);
        unlockConfirm.setContentView (R.layout.unlock_passcode_email_sent);

        unlockConfirm.getWindow ().clearFlags (WindowManager.LayoutParams.
                FLAG_FULLSCREEN);
        unlockConfirm.getWindow ()
                .setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
        unlockConfirm.setCancelable(false);
        Button oKBtn = unlockConfirm.findViewById (R.id.okDialogBtn);
        oKBtn.setOnClickListener (new DismissDialogListener(unlockConfirm));
        unlockConfirm.show ();
    }


    @Override
    public final void onPause()
    {
        super.onPause();
        Track.getInstance().trackSession("PasswordLockOnPause", 1, "PasswordLock OnPause screen");
    }
}
