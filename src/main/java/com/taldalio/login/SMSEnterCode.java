/*
 * Runs the screen for a five-digit code, with one EditText per digit. onCreate picks the labels
 * from NuboParams flags and gives each field a CodeDigitWatcher and CodeDeleteKeyListener with its
 * position. For the privateFone flavor with notification service type 2, it registers
 * SmsCodeHolder with NcmConfig, and onDestroy removes it. verifyCode sends the code through an
 * SmsEnterCodeRequest with the send button disabled. showInvalidCode or the next onResume enables
 * it again. setCode and showInvalidCode fill or clear the same digitFields array.
 */
package com.taldalio.login;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.flow.CodeDeleteKeyListener;
import app.flow.CodeDigitWatcher;
import app.flow.DismissForgotDialogListener;
import app.flow.SmsCodeHolder;
import app.flow.SmsEnterCodeRequest;
import app.flow.SmsEnterCodeTouchListener;
import app.client.support2.GeneralUtils;

import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ParamAppender;
import com.taldalio.api.ServiceTypes;
import com.taldalio.api.StringAppender;
import com.taldalio.api.Track;
import com.taldalio.api.UrlBuilder;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import nubo.ncm.NcmConfig;

public class SMSEnterCode extends NuboActivity {
    public final Handler handler = new Handler();
    public static final int DEFAULT_VALUE = 0;
    


    /**
     * Its length of 5 bounds every loop here, including how many characters setCode uses.
     */
    public final EditText[] digitFields = new EditText[5];

    public Button sendButton;

    public Button createPlayerButton;
    public TextView warningText;
    public TextView errorText;
    public TextView phoneNumberText;
    /**
     * True only when clientFlavor equals "privateFone"; that skips the background and enables the
     * SMS listener.
     */
    public boolean isPrivateFone = false;

    public final SmsEnterCodeClickListener clickListener = new SmsEnterCodeClickListener(this);


    /**
     * Called when activity is first initialized. Inflates user interface views from corresponding
     * layout xml.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The flavor is read before the layout is set, so the check at 555 can skip the
        // background.
        if (NuboParams.getInstance().clientFlavor.equals("privateFone")){
            isPrivateFone = true;
        }
        setContentView(R.layout.sms_enter_code);
        if (!isPrivateFone) {
            View uilayout= findViewById(R.id.nuboUserLayout);
            GeneralUtils.setScreenBackground(uilayout);
        }

        if(ClientApp.isXlarge){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        digitFields[0] = findViewById(R.id.smsDigit1);
        digitFields[1] = findViewById(R.id.smsDigit2);
        digitFields[2] = findViewById(R.id.smsDigit3);
        digitFields[3] = findViewById(R.id.smsDigit4);
        digitFields[4] = findViewById(R.id.smsDigit5);

        warningText = findViewById(R.id.nbWarningTransmitted);

        sendButton = findViewById(R.id.nbSendButton);
        sendButton.setOnClickListener(clickListener);

        createPlayerButton = findViewById(R.id.nbCreatePlayer);
        createPlayerButton.setOnClickListener(clickListener);

        // passwordLocked is checked first and switches the screen to the unlock wording; the
        // other branches only relabel the second button.
        if(NuboParams.getInstance().passwordLocked){
            warningText.setText(getResources().getString(R.string.smsCodeLock));
            createPlayerButton.setText(getResources().getString(R.string.resend_unlock_email));
            sendButton.setText(getResources().getString(R.string.unlockPasswordBtn));
        }else if (NuboParams.getInstance().resetPasscodePending ||
                NuboParams.getInstance().resetBiometricFlag ||
                NuboParams.getInstance().resetOtpFlag) {
            createPlayerButton.setText(getResources().getString(R.string.cancelResetPasscode));
        } else if (NuboParams.getInstance().smsActivation){
            createPlayerButton.setText(getResources().getString(R.string.changePhone));
        }else {
            createPlayerButton.setText(getResources().getString(R.string.changeEmailAddress));

        }
        errorText = findViewById(R.id.nbErrorTV);
        phoneNumberText = findViewById(R.id.nbPhoneNumber);

        // Each field gets its own index, so its watcher and key listener know which digit they
        // handle.
        for(int i=0;i<digitFields.length;i++){
            EditText currentEditText = digitFields[i];

            currentEditText.addTextChangedListener (new CodeDigitWatcher(this, i));

            currentEditText.setOnKeyListener(new CodeDeleteKeyListener(this, i));

        }

        // requestFocus returns true only when the first field took focus; only then is the
        // keyboard forced visible.
        if (digitFields[0].requestFocus())
        {
            getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // This registration is undone in onDestroy under the same condition, so NcmConfig stops
        // pointing at this screen.
        if (isPrivateFone && ServiceTypes.supports(NuboParams.getInstance().notificationService, 2)){
            NcmConfig.getInstance (this).listener = new SmsCodeHolder(this);
        }

        // With SMS activation, the phone number is shown. An empty number is built from the
        // virtual email's part before "@", so "12345@domain" becomes "+12345".
        if (NuboParams.getInstance().smsActivation)
        {
            String phone = NuboParams.getInstance().phoneNumber;
            if (phone.isEmpty ())
            {
                String[] comps =NuboParams.getInstance().getVirtualEmail().split ("@");
                // An address without exactly one "@" ends onCreate here. The phone view then keeps
                // its layout text; nothing else is skipped, because this is the last step.
                if (comps.length != 2)
                {
                    return;
                }
                phone = "+"+comps[0];
            }
            phoneNumberText.setText (phone);
        }
        else
        {
            // Without SMS activation, the phone line is hidden but still takes its space.
            phoneNumberText.setVisibility (View.INVISIBLE);
        }
    }

    /**
     * Does nothing when no view has focus, because no window token exists to hide the keyboard
     * from.
     */
    public static void hideKeyboard(SMSEnterCode context) {
        if (context.getCurrentFocus() != null) {

            View view = context.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public final void onDestroy() {
        // The listener is cleared before super.onDestroy, so NcmConfig no longer refers to this
        // screen after it is destroyed.
        if (isPrivateFone && ServiceTypes.supports(NuboParams.getInstance().notificationService, 2)){
            NcmConfig.getInstance (this).listener = null;
        }
        super.onDestroy();
    }

    /**
     * This has the same Wi-Fi gate as the OTP form. Otherwise send is disabled to block a second
     * submit until showInvalidCode or onResume enables it again.
     */
    public static void verifyCode(SMSEnterCode context, String smsCode) {
        Log.e("SMSEnterCode", "Verify code");
        NuboParams settings = NuboParams.getInstance();
        if(settings.wifiDisable && ConnectionState.getInstance().state != 2){
            try {
                GeneralUtils.openScreen(context, Class.forName("com.taldalio.login.WifiDisableActivity"));
            }catch (ClassNotFoundException e){
                Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
                GeneralUtils.openScreen (context,ErrorActivity.class);
            }
        }else {
            context.sendButton.setEnabled(false);

            // 12 dp is converted to pixels with the display density, so density 2.0 gives 24 px,
            // and the result is passed to the request.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            // The URL joins the activationLink path with smsActivation=true, the virtual email,
            // and the code as the token.
            String url = UrlBuilder.build(smsCode,
                    ParamAppender.append(settings.getVirtualEmail(),
                            StringAppender.append("/activationLink?smsActivation=true&email=", new StringBuilder()),
                            "&token="));

            new SmsEnterCodeRequest(context, url, settings, padding).start();
        }

    }

    /**
     * Fills the digit fields with a code that arrived by SMS, one digit per field; the last digit
     * submits it, as when the code is typed.
     */
    public static void setCode(SMSEnterCode context, String code) {
        // The loop stops at the shorter of the code and the five fields. So "123" fills three
        // fields and "1234567" fills all five.
        for (int i = 0; i < context.digitFields.length && i < code.length(); i++) {
            context.digitFields[i].setText(String.valueOf(code.charAt(i)));
        }
    }

    @Override
    public final void onResume() {

        super.onResume();
        // Re-enables send in case verifyCode disabled it before the screen left.
        sendButton.setEnabled(true);
        boolean isMaliciousDetected = NuboParams.getInstance().checkAntivirus;
        // Records a resume event under the ExisitingUserOnResume name; onPause records the
        // matching pause.
        Track.getInstance().trackSession("ExisitingUserOnResume", 1, "ExistingUserActivation OnResume screen");
    }

    /**
     * Shows the invalid-code message and empties all five fields. It then moves focus back to the
     * first field and re-enables send for another try.
     */
    public static void showInvalidCode(SMSEnterCode context) {
        context.errorText.setText(R.string.invalidCode);
        context.errorText.setVisibility(View.VISIBLE);
        for (int i = 0; i < context.digitFields.length; i++) {
            context.digitFields[i].setText("");
        }
        if (context.digitFields[0].requestFocus())
        {
            context.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        context.sendButton.setEnabled(true);
    }

    /**
     * This matches the PasswordLock dialog except that OK goes to DismissForgotDialogListener. The
     * dialog is not cancelable, so only that button closes it.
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
        oKBtn.setOnClickListener (new DismissForgotDialogListener(unlockConfirm));
        unlockConfirm.show ();
    }





    @Override
    public final void onPause() {

        super.onPause();
        Track.getInstance().trackSession("ExisitingUserOnPause", 1, "ExistingUserActivation OnPause screen");
    }


    /**
     * Walks the view tree from the given view down. Every view that is not an EditText, including
     * a non-EditText root, gets an SmsEnterCodeTouchListener. Each ViewGroup's children are
     * handled recursively.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new SmsEnterCodeTouchListener(this));
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }


}
