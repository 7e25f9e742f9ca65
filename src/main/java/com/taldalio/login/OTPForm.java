/*
 * Runs the one-time-code screen. onCreate wires the views to one shared click listener and reads
 * otpType and otpTimeout from NuboParams. It then calls requestOtp, which either sends a freshly
 * generated TOTP seed or asks the server to resend a code. checkOtp sends the typed code through
 * an OtpRequest, and the static helpers displayError and showSecurityDialog take the form as their
 * context. The countdown runs as toggleCountDownClock posted on checkHandler: onPause and
 * showSecurityDialog remove it, and onResume posts it again only while pendingRetry is set.
 */
package com.taldalio.login;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.flow.OtpCancelListener;
import app.flow.OtpCountdownTick;
import app.flow.OtpErrorHider;
import app.flow.OtpRequest;
import app.flow.OtpResendRequest;
import app.flow.OtpSkipListener;
import app.flow.TotpRequest;
import app.client.support2.GeneralUtils;
import app.ui.WallpaperManager;

import com.google.common.io.BaseEncoding;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ParamAppender;
import com.taldalio.api.StringAppender;
import com.taldalio.api.UrlBuilder;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.security.SecureRandom;

public class OTPForm extends NuboActivity {
    public static final int DEFAULT_VALUE = 0;
    public EditText otp ;
    public TextView errorText;
    public Button submitButton;
    public ProgressBar progressBar;
    /**
     * Null until showSecurityDialog builds the security dialog and stores it here.
     */
    public Dialog popDialog = null;
    /**
     * Only this handler carries toggleCountDownClock, so removing the callbacks from it stops the
     * countdown.
     */
    public final Handler checkHandler = new Handler();
    /**
     * Raised by checkOtp only when a request is actually sent, not when the Wi-Fi gate redirects.
     */
    public int wrongAttempts = 0;
    public Button resetOTP;
    /**
     * Starts at 90 seconds but is always overwritten in onCreate from otpTimeout.
     */
    public int timeToLiveSec = 90;

    public TextView countDownClock;

    /**
     * The countdown step, built with this form so it can reach the clock view and the fields here.
     */
    public final Runnable toggleCountDownClock = new OtpCountdownTick(this);

    /**
     * The submit, cancel and reset buttons all share this one listener.
     */
    public final OtpButtonClickListener clickListener = new OtpButtonClickListener(this);


    public long mStartTime;
    /**
     * Read in onResume: when true, the countdown is posted again after the screen returns.
     */
    public boolean pendingRetry;
    /**
     * False for TOTP, where updateCountDownClockView blanks and hides the clock instead of showing
     * seconds.
     */
    public boolean clockEnabled = true;

    /**
     * Called when activity is first initialized. Inflates user interface views from corresponding
     * layout xml.
     */
    @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.otp_form);
    // On extra-large screens this clears any fixed orientation, so the form follows the device
    // rotation.
    if(ClientApp.isXlarge){
    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    final int size = 17;
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());

    GeneralUtils.setScreenBackground(findViewById(R.id.otpLayout));

    // A TOTP otpType turns the countdown off; it also decides below whether the reset button is
    // shown and, in requestOtp, whether a TOTP seed is generated or a code resend is asked for.
    if(NuboParams.getInstance().otpType == ClientApp.Params.OTP_TYPE_TOTP){
        clockEnabled = false;
    }
      errorText = findViewById(R.id.otpError);
      // The error line stays hidden until displayError shows a message.
      errorText.setVisibility(View.INVISIBLE);

      // Countdown length comes from the otpTimeout field of NuboParams, read as a number of
      // seconds.
      timeToLiveSec = NuboParams.getInstance().otpTimeout;
      countDownClock = findViewById(R.id.otpTimeOutMsg);
      // This must come after clockEnabled is set above, because the method reads that flag to
      // decide whether to show or hide the clock.
      updateCountDownClockView(timeToLiveSec);

      submitButton = findViewById(R.id.otpButton);

      submitButton.setOnClickListener(clickListener);

      otp = findViewById(R.id.otpValue);

      progressBar = findViewById(R.id.checkProgress);


      Button cancel = findViewById(R.id.btnCancel);

      cancel.setOnClickListener(clickListener);

      if(NuboParams.getInstance().otpType == ClientApp.Params.OTP_TYPE_TOTP){
          resetOTP = findViewById(R.id.resetOTP);
          // The null check lets a layout that lacks the resetOTP view still work; that form then
          // has no reset button.
          if(resetOTP != null){
              resetOTP.setVisibility(View.VISIBLE);
              resetOTP.setOnClickListener(clickListener);
          }
      }


    // FLAG_SECURE keeps the window out of screenshots and non-secure displays unless screen
    // capture is allowed.
    if( ! NuboParams.getInstance().screenCaptureEnabled)
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
                             WindowManager.LayoutParams.FLAG_SECURE);
    }
    otp.setVisibility(View.VISIBLE);
    RelativeLayout otpLayout = findViewById(R.id.inputlayout01);
    // Only the single otp field is shown; the inputlayout01 container is removed from the layout.
    otpLayout.setVisibility(View.GONE);
    otp.addTextChangedListener(new OtpErrorHider(this));

    
    // requestOtp runs last so every view and listener it may touch is already set up.
    requestOtp();
    
  }


    /**
     * Hides the keyboard, then either sends the typed code or redirects when Wi-Fi is required.
     * The redirect happens when wifiDisable is set and ConnectionState is not 2.
     */
    public static void checkOtp(OTPForm context, String code) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                context.getWindow().getCurrentFocus().getWindowToken(), 0);
        String urlStr;
        // Here I check the wifi
        if(NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2){
            // Clicking is re-enabled so the user can submit again after coming back from the
            // redirect screen.
            context.submitButton.setClickable(true);
            try {
                // The Wi-Fi screen is looked up by class name; if that class is absent, the
                // ErrorActivity screen opens instead.
                GeneralUtils.openScreen(context, Class.forName("com.taldalio.login.WifiDisableActivity"));
            }catch (ClassNotFoundException e){
                Log.e("OTPForm", "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
                GeneralUtils.openScreen (context,ErrorActivity.class);
            }
        }else {
            context.progressBar.setVisibility(View.VISIBLE);
            context.wrongAttempts++;
            // The URL joins the checkOtpAuth path, the login token and the typed code through the
            // nested appenders.
            urlStr = UrlBuilder.build(code,
                    ParamAppender.append(NuboParams.getInstance().loginToken,
                            StringAppender.append("/checkOtpAuth?loginToken=",
                                    new StringBuilder()),
                            "&OTPCode="));
            // A no-argument Handler binds to the calling thread's Looper; it is handed to the
            // OtpRequest thread.
            Handler authOTPHandler = new Handler();
            new OtpRequest(context, urlStr, authOTPHandler).start();
        }
    }

    /**
     * Clears the typed code, shows the message, re-enables submit and logs the message at error
     * level.
     */
    public static void displayError(OTPForm context, String msg) {
        context.otp.setText("");
        context.errorText.setVisibility(View.VISIBLE);
        context.errorText.setText(msg);
        context.submitButton.setClickable(true);
        Log.e("OTPForm","displayError: "+msg);
    }

    /**
     * Stops the countdown and hides the keyboard first, so no tick runs while the dialog is up.
     * The okDialogBtn button goes to OtpCancelListener and cancelDialogBtn goes to
     * OtpSkipListener.
     */
    public static void showSecurityDialog(OTPForm context) {
        context.checkHandler.removeCallbacks(context.toggleCountDownClock);

        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                context.getWindow().getCurrentFocus().getWindowToken(), 0);
        context.errorText.setVisibility(View.INVISIBLE);
        context.otp.setText("");
        context.otp.setText("");

        context.popDialog = new Dialog(context);
        context.getWindow();
        context.popDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        context.popDialog.setContentView(R.layout.dialog_security);
        // Not cancelable, so the back key cannot close it; the user must press one of its two
        // buttons.
        context.popDialog.setCancelable(false);
        Button blockAttempts = context.popDialog.findViewById(R.id.okDialogBtn);
        blockAttempts.setOnClickListener(new OtpCancelListener(context));
        Button skipAttempts = context.popDialog.findViewById(R.id.cancelDialogBtn);
        skipAttempts.setOnClickListener(new OtpSkipListener(context));
        context.popDialog.show();
    }

    /**
     * With otpType OTP_TYPE_TOTP and management ready, sends a new random TOTP seed; with any other
     * otpType, asks the server to resend the code. With OTP_TYPE_TOTP and canSetOtpToken false,
     * nothing is sent.
     */
    public final void requestOtp(){
        NuboParams settings = NuboParams.getInstance();
        String  urlStr;
        Handler handler;
        // This is the same Wi-Fi gate as in checkOtp, so no request leaves while the gate applies.
        if(settings.wifiDisable && ConnectionState.getInstance().state != 2){
            try {
                GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
            }catch (ClassNotFoundException e){
                Log.e("OTPForm", "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
                GeneralUtils.openScreen (this,ErrorActivity.class);
            }
        }else {
            if(settings.otpType == ClientApp.Params.OTP_TYPE_TOTP) {
                if(settings.canSetOtpToken) {
                    GeneralUtils.getSecurityProvider();
                    SecureRandom random = new SecureRandom();
                    // 32 random bytes are 256 bits. Base32 holds 5 bits per character, so that is
                    // 52 characters, padded to 56 with the encoder's padding.
                    byte[] randomBytes = new byte[32];
                    random.nextBytes(randomBytes);
                    String randomSeed = BaseEncoding.base32().encode(randomBytes);
                    // Only the fact that a seed was made is logged, never the seed itself.
                    Log.e("OTPForm", "TOTP token generated");
                    // The seed goes in the OTPCode position of the checkOtpAuth URL and is also
                    // passed to TotpRequest.
                    urlStr = UrlBuilder.build(randomSeed,
                            ParamAppender.append(NuboParams.getInstance().loginToken,
                                    StringAppender.append("/checkOtpAuth?loginToken=",
                                            new StringBuilder()),
                                    "&OTPCode="));
                    handler = new Handler();
                    new TotpRequest(this, urlStr, handler, randomSeed).start();
                }
            }else{
                // For non-TOTP types, only the login token is added to the resendOtpCode path.
                urlStr = UrlBuilder.build(settings.loginToken,
                            StringAppender.append("/resendOtpCode?loginToken=", new StringBuilder()));
                handler = new Handler();
                new OtpResendRequest(this, urlStr, handler).start();
            }
        }
    }


    /**
     * The parameter shadows the field, so the value shown is whatever the caller passes. The "&1"
     * in the otpTimeOut string is replaced by that number, so 90 fills in as "90". The text is
     * then parsed as HTML.
     */
    public final void updateCountDownClockView(int timeToLiveSec) {
        if(!clockEnabled){
            countDownClock.setText("");
            countDownClock.setVisibility(View.INVISIBLE);
        }else {
            String countDownMsg = getString(R.string.otpTimeOut).replace("&1", String.valueOf(timeToLiveSec));
            // From API 24 the flag lets CSS color values in the string apply; older versions use
            // the single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                countDownClock.setText(Html.fromHtml(countDownMsg, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            }else {
                countDownClock.setText(Html.fromHtml(countDownMsg));
            }
        }
    }

    /**
     * Callback function invoked when the Activity is paused. It stops the Handler for the
     * countdown clock and hides the keyboard
     */
  @Override
  public final void onPause()
  {
    super.onPause();
    // Removing the tick stops the countdown while the form is not visible; onResume decides
    // whether to restart it.
    checkHandler.removeCallbacks(toggleCountDownClock);
      InputMethodManager inputManager =
              (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow (
              getWindow ().getCurrentFocus ().getWindowToken(),
              0
      );
  }
  
  
  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);        
  }

  
  @Override
    public final void onResume() {
        super.onResume();
    // The wallpaper background is rebuilt on each resume for the current display metrics, so it
    // matches the screen size after rotation.
    DisplayMetrics dimensions = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics (dimensions);
      BitmapDrawable background = new BitmapDrawable (getResources (),
              WallpaperManager.getInstance (getApplicationContext ())
                      .getWallpaper (dimensions));
      View relativeLayout;
      relativeLayout = findViewById (R.id.otpLayout);
      relativeLayout.setBackground (background);

    // Focus goes to the code field, and the keyboard is shown with SHOW_FORCED so the user can
    // type at once.
    otp.requestFocus();
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    // Validation is checked again each time the form comes back to the front.
    LoginController.getInstance().reCheckValidation(this);

      if (pendingRetry) checkHandler.post(toggleCountDownClock);

  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
        
    super.onSaveInstanceState(outState);
    
  }


}
