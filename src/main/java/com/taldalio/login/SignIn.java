/*
 * Sign-in form that checks the entered credentials, builds an authenticateUser request on the
 * management URL and starts a SignInRequest. While it waits, the layout is dimmed and touch is
 * blocked. The user name field is checked only when authType is "1" or "3". For "2", onCreate
 * takes the name from getVirtualEmail() and hides the field. When wifiDisable is set and the
 * connection state isn't 2, WifiDisableActivity opens instead of sending the request. setupUI
 * gives every non-EditText view a keyboard-hiding touch listener, and onResume asks
 * LoginController to recheck validation.
 */
package com.taldalio.login;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.flow.SignInEditorActionListener;
import app.flow.SignInRequest;
import app.flow.SignInTouchListener;
import app.client.support2.GeneralUtils;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class SignIn extends NuboActivity {

	public ProgressBar progressBar;
	public RelativeLayout secondLayout;
	public RelativeLayout mainLayout;
	public Button signInButton;
	public EditText userNameField;
	public EditText passwordField;
	public TextView userNameError;
	public TextView enterMessage;
	public TextView signedInUserNameView;
	public TextView passwordError;
	public Handler handler;
	/**
	 * These start empty because attemptSignIn reads userName even when authType skips the name
	 * field; for authType "2" onCreate fills it.
	 */
	public String userName = "";
	public String password = "";
	public final NuboParams settings = NuboParams.getInstance();
	
	/**
	 * The sign-in button submits the form, and any other view that reaches this handler only hides
	 * the keyboard.
	 */
	public void myClickHandler(View targetView) {
		if (targetView.getId() == R.id.siButton) {
			attemptSignIn();
		} else {
			hideKeyboard();
		}
	}

	public final void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View currentFocusedView = getCurrentFocus();
		if (currentFocusedView != null) {
			inputManager.hideSoftInputFromWindow(
					currentFocusedView.getWindowToken(), 0);
		}
	}

	public final void attemptSignIn() {
			
		boolean cancel = false;
		secondLayout.setVisibility(View.INVISIBLE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// This is 12 dp in pixels, so a density of 2.0 gives 24 px. Padding is reapplied after
		// each setBackgroundResource because setting a background replaces the view's padding with
		// the drawable's.
		int px12db = (int) (12 * metrics.density);

		hideKeyboard();
		// The password is read for every auth type. userName is read only for types "1" and "3"
		// and otherwise keeps its earlier value, such as the email set in onCreate.
		password = passwordField.getText().toString();
		
		String sessionId = settings.authType;
		// Only authType "1" and "3" require a typed user name.
		if (sessionId.equals("1")
				|| sessionId.equals("3")) {
			userName = userNameField.getText().toString();
			password = passwordField.getText().toString();
			// trim makes whitespace-only input count as empty, so "  " shows the error.
			if (TextUtils.isEmpty(userName.trim())) {
				userNameField.setBackgroundResource(R.drawable.red_rounded);
				userNameField.setPadding(px12db, 0, px12db, 0);
				userNameError.setVisibility(View.VISIBLE);
				cancel = true;
			} else {
				userNameField.setBackgroundResource(R.drawable.rounded);
				userNameField.setPadding(px12db, 0, px12db, 0);
				userNameError.setVisibility(View.INVISIBLE);
			}
		}
		// Both fields are validated before cancel is checked, so both error messages can show at
		// once.
		if (TextUtils.isEmpty(password.trim())) {
			passwordField.setBackgroundResource(R.drawable.red_rounded);
			passwordField.setPadding(px12db, 0, px12db, 0);
			passwordError.setVisibility(View.VISIBLE);
			cancel = true;
		} else {
			passwordField.setBackgroundResource(R.drawable.rounded);
			passwordField.setPadding(px12db, 0, px12db, 0);
			passwordError.setVisibility(View.INVISIBLE);
		}
		if (cancel) {
			// There was an error; don't attempt login.
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			// Every value is URL-encoded so '&' or '=' in a password cannot split the query.
			String tmpUrl = settings.getMgmtUrl() + "/authenticateUser?loginToken="
					+ ApiUrls.urlEncode(settings.loginToken) + "&user="
					+ ApiUrls.urlEncode(userName) + "&password="
					+ ApiUrls.urlEncode(password);
			// useSessionId is a static switch on NuboParams; when it is true, the URL is passed
			// through ApiUrls.withSessionId.
			tmpUrl = NuboParams.useSessionId? ApiUrls.withSessionId(tmpUrl) : tmpUrl;
			progressBar.setVisibility(View.VISIBLE);
			mainLayout.setAlpha(0.6F);// 60% transparency
			// Touch stays disabled for the whole window until the reply, or until the Wi-Fi detour
			// below gives the form back.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); // disables
																	// screen
																	// touch

			// execute signInRequest unless wifi disable is set and the
			// connection state is not the required one
			if (!settings.wifiDisable
				|| ConnectionState.getInstance().state == 2) {
				new SignInRequest(this, tmpUrl).start();
			} else {
				// No request is sent, so the form is usable again when the user comes back.
				progressBar.setVisibility(View.GONE);
				mainLayout.setAlpha(1);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				try {
					// The class is looked up by name at runtime, and if it can't be found
					// ErrorActivity opens instead.
					GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
				} catch (ClassNotFoundException e) {
					Log.e("executeSignIn", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
					GeneralUtils.openScreen(this, ErrorActivity.class);
				}
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On extra-large screens the orientation is left unspecified, so it follows the device.
		if (ClientApp.isXlarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.sign_in);
		// setupUI walks the whole view tree under the root layout, so it must run after
		// setContentView.
		setupUI(findViewById(R.id.siLayout));
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.siLayout);
		GeneralUtils.setScreenBackground(rl);

		progressBar = (ProgressBar) findViewById(R.id.signInPb);
		signInButton = (Button) findViewById(R.id.siButton);
		userNameField = (EditText) findViewById(R.id.userName);
		passwordField = (EditText) findViewById(R.id.siPasswordET);
		userNameError = (TextView) findViewById(R.id.userNameErrorMsgTV);
		enterMessage = (TextView) findViewById(R.id.siEnterMessage);
		mainLayout = (RelativeLayout) findViewById(R.id.siLayout);
		secondLayout = (RelativeLayout) findViewById(R.id.signSecondLayout);
		signedInUserNameView = (TextView) findViewById(R.id.singedInUserNameTv);
		passwordError = (TextView) findViewById(R.id.passwordErrorMsgTV);
		handler = new Handler();
		// The message is part1, then the org name or "Organization" when the name is empty, then
		// part2, each separated by a space. For example: "part1 Acme part2".
		StringBuilder sb = new StringBuilder(
				getResources().getString(R.string.singInPart1)).append(" ");
		if(settings.orgName.isEmpty()){
			sb.append("Organization").append(" ");
		} else {
			sb.append(settings.orgName).append(" ");	
		}
		
		sb.append(getResources().getString(R.string.singInPart2));
		enterMessage.setText(sb.toString());

		if (settings.authType.equals("2")) {
			String userName = settings.getVirtualEmail();
			signedInUserNameView.setText(userName);
			signedInUserNameView.setVisibility(View.VISIBLE);
			// userName is read back from the view, so the request sends exactly the text shown.
			this.userName = signedInUserNameView.getText().toString();
			userNameField.setVisibility(View.INVISIBLE);
			userNameError.setVisibility(View.INVISIBLE);
			signInButton.setText(R.string.signInToGoogle);
		} else {
			signInButton.setText(R.string.signIn);
		}
		
		passwordField
				.setOnEditorActionListener(new SignInEditorActionListener(this));
	}

	@Override
	public final void onResume() {
		super.onResume();
		boolean wasBackPressed = NuboParams.getInstance().checkAntivirus;
		Track.getInstance().trackSession("SignInOnResume", 1, "SignIn On Resume screen");
		
		// Every resume, including a return from WifiDisableActivity, runs reCheckValidation with
		// this screen.
		LoginController.getInstance().reCheckValidation(this);
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		Track.getInstance().trackSession("SignInOnPause", 1, "SignIn OnPause screen");		
	}

	/**
	 * EditText views keep their own touch handling. Every other view, containers included, gets a
	 * SignInTouchListener, and recursion covers all descendants depth-first.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new SignInTouchListener(this));
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
}
