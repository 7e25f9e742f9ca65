/*
 * Shows a text password screen in one of two modes, choosing a new password (initMode) or entering
 * an existing one, picked in onCreate from the intent extras or NuboParams. The static helpers
 * take the activity as an argument. submitPassword and changePassword hide the keyboard and check
 * the wifiDisable setting and connection state. They then start a PasswordRequest with a check URL
 * or a ConfigRequest with a set-passcode URL. showError resets the field and re-enables submit.
 * Text changes go to PasswordTextWatcher; submit and forget clicks go to
 * EnterPasswordClickListener.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import app.client.support2.GeneralUtils;
import app.flow.ConfigRequest;
import app.flow.PasswordRequest;
import app.flow.PasswordTextWatcher;
import app.ui.WallpaperManager;

/**
 * Screen for entering an existing password or selecting a new one.
 */
public class EnterPassword extends NuboActivity {

	public Button submitButton;
	public LinearLayout passwordRequired;
	public TextView passwordRequired4;
	public LinearLayout passwordExpired;
	public EditText passwordTitle;
	public EditText passwordValue;
	public TextView passwordError;
	public Resources res;
	public Button forget;
	public CountDownTimer countDownTimer;
	public boolean initMode = false; /*If TRUE, the user selects a new password*/
	/**
	 * Sent with a set-passcode request. It comes from the old_passcode extra, which
	 * Bundle.getString returns as null when the key is absent.
	 */
	public String oldPasscode = "";
	/**
	 * These three are reset in onCreate, so each new screen instance starts with a zero count and
	 * empty entries.
	 */
	public int counter = 0;
	public String confirmPassword = "";
	public String enteredPassword = "";
	public final EnterPasswordClickListener clickListener = new EnterPasswordClickListener(this);
	public final EnterPasswordTouchListener touchListener = new EnterPasswordTouchListener(this);

	/**
	 * Sends a new password. It first hides the soft keyboard through the window's current focus,
	 * so it needs a focused view. Then, unless wifiDisable is set and the connection state is not
	 * 2, it builds a set-passcode URL and starts a ConfigRequest. The URL combines the login
	 * token, the new password and activity.oldPasscode.
	 */
	public static void changePassword(final EnterPassword activity, String enteredPassword) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);

		// Bound to the calling thread's Looper; only the request branch uses it.
		Handler callback = new Handler();
		NuboParams params = NuboParams.getInstance();
		if (params.wifiDisable && ConnectionState.getInstance().state != 2) {
			// Submit is re-enabled because no request is sent on this path.
			activity.submitButton.setClickable(true);
			Class<?> clazz;
			try {
				clazz = Class.forName("com.taldalio.login.WifiDisableActivity");
				GeneralUtils.openScreen(activity, clazz);
			} catch (ClassNotFoundException e) {
				Log.e("EnterPassword", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				clazz = com.taldalio.login.ErrorActivity.class;
				GeneralUtils.openScreen(activity, clazz);
			}
		} else {
			String url = ApiUrls.setPasscodeUrl(params.loginToken, enteredPassword, activity.oldPasscode, null);
			new ConfigRequest(activity, url, callback, params).start();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Binds views, wires listeners, resets per-screen state and picks the mode. The mode
		// decides whether the requirement notice or the forget button shows, and which hint and
		// title the fields get.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.enter_password);

		if (ClientApp.isXlarge)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		res = getResources();

		float padding = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 17, res.getDisplayMetrics());

		GeneralUtils.setScreenBackground(findViewById(R.id.enterPasswordLayout));
		View imageView = findViewById(R.id.enterPasswordImageView);
		imageView.setOnTouchListener(touchListener);

		// The EditText for the Title
		passwordTitle = (EditText) findViewById(R.id.passwordTitle);

		passwordRequired = (LinearLayout) findViewById(R.id.passwordRequired);
		passwordRequired4 = (TextView) findViewById(R.id.passwordRequired4);
		// The N1 placeholder in the text is replaced with passcodeMinChars.
		String requiredText = res.getString(R.string.passwordRequired4).replace("N1", String.valueOf(NuboParams.getInstance().passcodeMinChars));
		passwordRequired4.setText(requiredText);
		passwordExpired = (LinearLayout) findViewById(R.id.passwordExpired);
		passwordExpired.setVisibility(LinearLayout.INVISIBLE);
		passwordError = (TextView) findViewById(R.id.passwordError);

		// EditText
		passwordValue = (EditText) findViewById(R.id.passwordValue);

		final PasswordTextWatcher watcher = new PasswordTextWatcher(this);
		passwordValue.addTextChangedListener(watcher);
		submitButton = (Button) findViewById(R.id.enterPasswordButton);
		submitButton.setOnClickListener(clickListener);
		forget = (Button) findViewById(R.id.forgetPassword);
		forget.setOnClickListener(clickListener);

		// read in passcode parameters from the bundle(may or may not be ''): init mode; verify mode with params
		oldPasscode = ""; // initialize
		counter = 0;
		enteredPassword = "";
		confirmPassword = "";

		// Any extras mean the user is choosing a new password. Without extras, passcodeActivationRequired decides.
		// An expired_passcode value of 7 also shows the expired notice.
		if (getIntent().getExtras() != null) {
			oldPasscode = getIntent().getExtras().getString("old_passcode");
			if (getIntent().getExtras().getInt("expired_passcode") == 7)
				passwordExpired.setVisibility(LinearLayout.VISIBLE);
			initMode = true;
		} else {
			initMode = NuboParams.getInstance().passcodeActivationRequired;
		}
		if (initMode) { // init mode
			// Init mode shows the requirement notice and hides forget; verify mode does the
			// reverse.
			passwordRequired.setVisibility(LinearLayout.VISIBLE);
			forget.setVisibility(LinearLayout.INVISIBLE);
			passwordValue.setHint(R.string.selectPassword);
			passwordTitle.setText(R.string.selectPassword);
		} else {
			passwordRequired.setVisibility(LinearLayout.INVISIBLE);
			forget.setVisibility(LinearLayout.VISIBLE);
			passwordValue.setHint(R.string.enterPassword);
			passwordTitle.setText(R.string.enterPassword);
		}

		if (!NuboParams.getInstance().screenCaptureEnabled) {
			// Keeps the window out of screenshots while screen capture is disabled in NuboParams.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

	}

	@Override
	public final void onPause() {
		// Hides the keyboard that onResume forced open. This is skipped when no view has focus,
		// since there is then no window token to pass.
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getWindow().getCurrentFocus();
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// /////////////////////////////////////////////////////////////////////
	// Flow
	// /////////////////////////////////////////////////////////////////////
	@Override
	public final void onResume() {
		// Refreshes the wallpaper background, focuses passwordValue and forces the keyboard up.
		// Then it logs the screen visit and asks LoginController to re-check validation.
		super.onResume();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		BitmapDrawable resWallpaper = new BitmapDrawable(
				getResources(), WallpaperManager.getInstance(
						getApplicationContext()).getWallpaper(metrics));
		findViewById(R.id.enterPasswordLayout).setBackground(resWallpaper);

		passwordValue.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.SHOW_IMPLICIT);

		Track.getInstance().trackSession("EnterPasswordOnResume", 1, "EnterPassword On Resume screen");
		LoginController controller = LoginController.getInstance();
		controller.reCheckValidation(this);
	}

	/**
	 * Clears whatever was typed, shows msg in passwordError and makes submit clickable again.
	 */
	public static void showError(final EnterPassword activity, final String msg) {
		activity.passwordValue.setText("");
		activity.passwordError.setVisibility(LinearLayout.VISIBLE);
		activity.passwordError.setText(msg);
		activity.submitButton.setClickable(true);
	}

	/**
	 * Checks an existing password. It hides the keyboard, which needs a focused view. If
	 * wifiDisable is set and the connection state is not 2, it opens WifiDisableActivity, or
	 * ErrorActivity when that class is missing. Otherwise it starts a PasswordRequest with a check
	 * URL built from the login token and the password.
	 */
	public static void submitPassword(final EnterPassword activity, final String password) {
		((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);

		if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2) {
			// Submit is re-enabled because no request is sent on this path.
			activity.submitButton.setClickable(true);
			Class<?> clazz;
			try {
				clazz = Class.forName("com.taldalio.login.WifiDisableActivity");
				GeneralUtils.openScreen(activity, clazz);
			} catch (ClassNotFoundException e) {
				Log.e("EnterPassword", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				clazz = com.taldalio.login.ErrorActivity.class;
				GeneralUtils.openScreen(activity, clazz);
			}
		} else {
			String url = ApiUrls.checkPasscodeUrl(NuboParams.getInstance().loginToken, password);

			Handler callback = new Handler();
			PasswordRequest request = new PasswordRequest(activity, url, callback, password);
			request.start();
		}
	}
}
