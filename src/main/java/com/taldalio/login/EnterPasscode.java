/*
 * Shows a numeric keypad screen where the user types up to 8 digits, drawn as dot images, and
 * submits them for a passcode check. Keypad clicks all arrive at myClickHandler, which edits
 * passcodeField and calls updatePasscodeDots after every change. OK routes through verifyPasscode,
 * which opens another screen, shows the short-code layout or starts a PasscodeRequest. While
 * resumed, a Timer runs PasscodeTimerTask every 500 ms, and updateVoiceCall swaps the logo view
 * for a ringing call layout while NuboParams reports reconnecting. onPause stops the timer,
 * ringtone and vibration that onResume and updateVoiceCall start.
 */
package com.taldalio.login;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.Timer;

import app.client.support2.GeneralUtils;
import app.flow.PasscodeHoldListener;
import app.flow.PasscodeRequest;
import app.flow.PasscodeTimerTask;
import app.ui.WallpaperManager;

public class EnterPasscode extends NuboActivity {

	public static final int defaultValue = 0;

	public RelativeLayout callLayout;
	public RelativeLayout secondLayout;
	public EditText passcodeField;
	public Button okButton;
	public View imageView;
	/**
	 * Left padding in pixels for the empty field, computed from 17 dp in onCreate.
	 * updatePasscodeDots applies it only at zero digits, and verifyPasscode recomputes it for a
	 * short code.
	 */
	public float passcodePadding = 0;
	/**
	 * Created when the call layout is shown and set back to null once stopped, so a non-null
	 * player that is playing means the ringtone is on.
	 */
	public MediaPlayer ringtonePlayer = null;
	/**
	 * A new Timer is made on every onResume and is cancelled and nulled in onPause, because a
	 * cancelled java.util.Timer cannot schedule again.
	 */
	public Timer refreshTimer = null;
	public CountDownTimer countDownTimer;
	public Vibrator vibrator = null;
	public boolean isPrivateFone = false;
	/**
	 * Last reconnecting state that updateVoiceCall acted on; it compares against this so it acts
	 * only on transitions unless forced.
	 */
	public boolean voiceCallActive = false;

	/**
	 * A submitted code takes one of four paths. If wifiDisable is set and the connection state is
	 * anything other than 2, another screen opens. An empty code just re-enables OK. A code under
	 * 6 characters is rejected on the spot. Otherwise a check URL is built from the login token
	 * and a PasscodeRequest is started. Every path re-enables OK except the last, so this method
	 * leaves OK unclickable once a request starts.
	 */
	public final void verifyPasscode(String code) {
		if (NuboParams.getInstance().wifiDisable && ConnectionState.getInstance().state != 2) {
			okButton.setClickable(true);
			Class<?> clazz;
			try {
				// Looked up by name at run time; if no such class exists, the catch opens
				// ErrorActivity instead.
				clazz = Class.forName("com.taldalio.login.WifiDisableActivity");
				GeneralUtils.openScreen(this, clazz);
			} catch (ClassNotFoundException e) {
				Log.e("checkPasscode", "WifiDisableActivity. Class Not Found Exception" + e.getMessage());
				clazz = com.taldalio.login.ErrorActivity.class;
				GeneralUtils.openScreen(this, clazz);
			}
		} else if (TextUtils.isEmpty(code)) {
			okButton.setClickable(true);
		} else {
			// Example: five digits entered gives length 5, so secondLayout is shown, the field is
			// cleared and the left padding is restored as for zero dots. A sixth digit would have
			// sent the request instead.
			if (code.length() < 6) {
				secondLayout.setVisibility(RelativeLayout.VISIBLE);
				passcodeField.setText("");
				passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				passcodePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());
				passcodeField.setPadding((int) passcodePadding, 0, 0, 0);
				okButton.setClickable(true);
			} else {
				String url = ApiUrls.checkPasscodeUrl(NuboParams.getInstance().loginToken, code);
				// new Handler() binds to the current thread's Looper, which is the UI thread for
				// clicks and for onCreate.
				Handler callback = new Handler();
				new PasscodeRequest(EnterPasscode.this, url, callback, code).start();
			}
		}
	}

	/**
	 * Handles a click from each keypad view by id. Digit cases break out of the switch so they
	 * reach the secondLayout hide at the end. OK, delete and forgot-passcode return early and skip
	 * it.
	 */
	public void myClickHandler(View view) {
		switch (view.getId()) {

		case R.id.passcode0: {
			String temp = passcodeField.getText().toString();
			// Caps the field at 8 digits, the largest count updatePasscodeDots has an image for; a
			// ninth press is ignored.
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "0");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode1: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "1");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode2: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "2");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode3: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "3");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode4: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "4");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode5: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "5");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode6: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "6");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode7: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "7");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		case R.id.passcode8: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "8");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;
		case R.id.passcode9: {
			String temp = passcodeField.getText().toString();
			if (null != temp && temp.length() < 8) {
				passcodeField.setText("" + passcodeField.getText() + "9");
				passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			break;

		// ok click
		case R.id.epPasscodeOK: {
			// Disabled before verifying so repeated taps cannot start a second check while this
			// one is handled.
			okButton.setClickable(false);
			verifyPasscode(passcodeField.getText().toString());
			return;
		}

			// delete
		case R.id.passcode_del: {
			// Looks up the same epSecondLayout view again and hides it as soon as the user
			// deletes.
			RelativeLayout secondLayout = (RelativeLayout) findViewById(R.id.epSecondLayout);
			secondLayout.setVisibility(RelativeLayout.INVISIBLE);
			String temp1 = passcodeField.getText().toString();
			// On an empty field there is nothing to delete, and the dots stay as they are.
			if (null != temp1 && temp1.length() > 0) {
				temp1 = temp1.substring(0, temp1.length() - 1);
				passcodeField.setText(temp1);
				updatePasscodeDots(passcodeField.length(), passcodePadding);
			}
		}
			return;

		// forget passcode
		case R.id.forgetPassCode: {
			// Non-privateFone flavours choose between the in-app and the external reset; the
			// privateFone flavour opens its own screen.
			if (!isPrivateFone) {
				Log.e("EnterPasscode", "ResetPasswordCustomURL: " + NuboParams.getInstance().resetPasswordUrl);
				// An empty resetPasswordUrl means an in-app reset. That path clears resetBiometricFlag and
				// resetOtpFlag first; a non-empty value opens the URL in an external viewer.
				if (NuboParams.getInstance().resetPasswordUrl.length() == 0) { // resetPasswordUrl is not set.
					// do internal password reset
					NuboParams.getInstance().resetBiometricFlag = false;
					NuboParams.getInstance().resetOtpFlag = false;
					GeneralUtils.openScreen(EnterPasscode.this, com.taldalio.login.ForgotPasscode.class);
					return;
				} else {
					// do external "reset" password
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The URL string is handed to whichever app handles ACTION_VIEW for it.
					intent.setData(Uri.parse(NuboParams.getInstance().resetPasswordUrl));

					startActivity(intent);
					return;
				}
			} else {
				Class<?> clazz1 = null;
				try {
					// If the class cannot be loaded, the exception is swallowed, clazz1 stays null
					// and the tap has no effect.
					clazz1 = Class.forName("com.taldalio.app.PrivateFoneForgotPasscode");
				} catch (ClassNotFoundException e) {
				}
				if (clazz1 != null) {
					Intent intent = new Intent(this, clazz1);
					startActivity(intent);
					return;
				}
			}
		}
			return;

		default:
			return;
		}

		// Reached only by the digit cases, so any new digit hides secondLayout.
		secondLayout.setVisibility(RelativeLayout.INVISIBLE);
	}

	/**
	 * A field initializer, so it exists before onCreate runs; onCreate attaches it to imageView.
	 */
	public final PasscodeHoldListener touchListener = new PasscodeHoldListener(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (NuboParams.getInstance().clientFlavor.equals("privateFone"))
			isPrivateFone = true;

		setContentView(R.layout.enter_passcode);

		// Only extra-large screens clear the requested orientation, letting the system choose it.
		if (ClientApp.isXlarge)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// set text padding
		passcodePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());

		if (!isPrivateFone)
			GeneralUtils.setScreenBackground(findViewById(R.id.epMainLayout));
		secondLayout = (RelativeLayout) findViewById(R.id.epSecondLayout);
		passcodeField = (EditText) findViewById(R.id.passCodeValue);
		okButton = (Button) findViewById(R.id.epPasscodeOK);
		// For privateFone the greeting view is the touch target and the view that is swapped out
		// during a call.
		imageView = findViewById(isPrivateFone ? R.id.spGreetings : R.id.epImageView);
		callLayout = (RelativeLayout) findViewById(R.id.epCallLayout);
		imageView.setOnTouchListener(touchListener);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		if (!NuboParams.getInstance().screenCaptureEnabled) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays while screen
			// capture is disabled in NuboParams.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// When this string resource is non-empty, it is submitted at once, without keypad input.
		String fixedPasscode = NuboParams.getInstance().context.getResources().getString(R.string.fixedPasscode);
		if (fixedPasscode != null && fixedPasscode.length() > 0) {
			Log.i("EnterPasscode", "Using a fixed passcode");
			verifyPasscode(fixedPasscode);
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Flow Methods
	// //////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onResume() {
		// Rebuilds what onPause tears down: the dots, the wallpaper background and the call state.
		// The call state is forced so the ringtone and vibration restart if NuboParams is still
		// reconnecting. It also starts a new refresh timer, then asks LoginController to re-check
		// validation.
		super.onResume();

		boolean checkAntivirus = NuboParams.getInstance().checkAntivirus;

		if (null != passcodeField) {
			// Redrawn so the dots match whatever text the field kept across the pause.
			updatePasscodeDots(passcodeField.length(), passcodePadding);
		}

		if (!isPrivateFone) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			BitmapDrawable resWallpaper = new BitmapDrawable(getResources(), WallpaperManager.getInstance(getApplicationContext()).getWallpaper(metrics));
			findViewById(R.id.epMainLayout).setBackground(resWallpaper);
		}

		Track.getInstance().trackSession("EnterPasscodeOnResume", 1, "EnterPasscode On Resume screen");
		updateVoiceCall(true /* force */);

		// run the timer task every 500ms
		refreshTimer = new Timer();
		// First run after 500 ms, then every 500 ms, on the Timer's own background thread rather
		// than the UI thread.
		refreshTimer.schedule(new PasscodeTimerTask(this), 500, 500);

		LoginController.getInstance().reCheckValidation(this);
	}

	/**
	 * Maps a digit count to a left compound drawable. A count of 0 clears the image and restores
	 * the given left padding. Counts 1 to 8 remove the padding and show the matching dots image.
	 * Any other count matches no case and leaves the field unchanged. Example: after the third
	 * digit, the length is 3, so the padding becomes 0 and dots_3 is drawn.
	 */
	public final void updatePasscodeDots(int passcodeDots, float padding) {
		switch (passcodeDots) {
		case 0:
			passcodeField.setPadding((int) padding, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		case 1:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_1), null, null, null);
			break;
		case 2:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_2), null, null, null);
			break;
		case 3:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_3), null, null, null);
			break;
		case 4:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_4), null, null, null);
			break;
		case 5:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_5), null, null, null);
			break;
		case 6:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_6), null, null, null);
			break;
		case 7:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_7), null, null, null);
			break;
		case 8:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_8), null, null, null);
			break;
		}

	}

	/**
	 * Mirrors NuboParams.reconnecting onto the screen. While it is true, the logo view is hidden,
	 * the call layout is shown, a looping ringtone plays and the device vibrates. Work is done
	 * only when the state differs from voiceCallActive or force is true. Without force, repeated
	 * calls in the same state leave the player and vibrator alone.
	 */
	public final void updateVoiceCall(boolean force) {

		// update the flag by the reconnecting flag
		NuboParams params = NuboParams.getInstance();
		if (params.reconnecting) {
			// avoid stuck in a reconnecting state
			// check if reconnecting too long
			long ms = System.currentTimeMillis();
			// Once more than 60000 ms have passed since lastConnectTime, the shared NuboParams
			// flag is cleared, not just a local copy. Example: 75000 ms since the last connect is
			// more than 60000, so reconnecting becomes false and the call layout is hidden on this
			// pass.
			if (ms - params.lastConnectTime > 60000L) {
				params.reconnecting = false;
			}
		}

		boolean newVoiceCall = params.reconnecting;
		if (force || newVoiceCall != voiceCallActive) {
			voiceCallActive = newVoiceCall;
			if (voiceCallActive) {
				// change from non-call to call.
				Log.i("EnterPasscode", "onResume. onVoiceCall: " + voiceCallActive);

				imageView.setVisibility(View.INVISIBLE);
				callLayout.setVisibility(View.VISIBLE);

				KeyguardManager myKM = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
				if (myKM != null) {
					if (myKM.isKeyguardLocked()) {
						// Lets the call layout appear over the lock screen; the else branch clears
						// the flag again.
						this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
				}

				// A new player is created on each entry into this branch, including the forced
				// call from onResume.
				ringtonePlayer = MediaPlayer.create(this, R.raw.pyxis);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.start();

				// start vibration
				long[] pattern = { 0, 1000, 1000 };
				// The pattern {0, 1000, 1000} with repeat index 1 means no initial delay, then
				// 1000 ms on and 1000 ms off, repeating from index 1 until cancel is called.
				vibrator.vibrate(pattern, 1);

			} else {
				imageView.setVisibility(View.VISIBLE);
				callLayout.setVisibility(View.INVISIBLE);

				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				// Only a player that is playing is stopped and dropped.
				if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();
					ringtonePlayer = null;
				}

				if (vibrator.hasVibrator()) {
					vibrator.cancel();
				}
			}
		}
	}

	@Override
	public final void onPause() {
		// Stops the ringtone, timer and vibration but leaves voiceCallActive as it is; the forced
		// updateVoiceCall in onResume re-applies the call state.
		super.onPause();

		Track.getInstance().trackSession("EnterPasscodeOnPause", 1, "EnterPasscode OnPause screen");

		if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
			ringtonePlayer.stop();
			ringtonePlayer = null;
		}

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (vibrator.hasVibrator())
			vibrator.cancel();
	}
}
