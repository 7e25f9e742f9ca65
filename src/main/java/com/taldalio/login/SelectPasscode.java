/*
 * Runs a two-step passcode choice on an on-screen keypad: the first entry is checked against
 * length and digit rules and kept in firstPasscode, then it must be typed again identically before
 * setPasscodeUrl is requested through PasscodeSelectRequest. myClickHandler routes each keypad
 * button; digits go through appendDigit, which caps input at eight and calls updateDots to draw a
 * dots image matching the digit count. showWrongPasscode and the mismatch branch clear the field
 * and reset the prompt. An old_passcode extra shows expiredLayout and is sent along with the new
 * passcode.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.ServiceTypes;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import app.flow.PasscodeSelectRequest;
import app.client.support2.GeneralUtils;

public class SelectPasscode extends NuboActivity {

	public static final int DEFAULT_VALUE = 0;
	/**
	 * Holds the first accepted entry while the user re-types it; null means the next OK starts a
	 * fresh selection.
	 */
	public String firstPasscode = null;
	public TextView enterPasscodeText;
	public RelativeLayout secondLayout;
	/**
	 * 17dp in pixels, set in onCreate and used by updateDots as the empty field's left padding.
	 */
	public float dotTextSize = 0;
	public RelativeLayout secondLayout1;
	public LinearLayout expiredLayout;
	public TextView wrongPasscodeText;
	public EditText passcodeField;
    public boolean isPrivateFone = false;
    /**
     * Stays empty unless the launching intent carries extras; a missing old_passcode key then
     * gives null, which the check below treats like empty.
     */
    public String oldPasscode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NuboParams.getInstance().clientFlavor.equals("privateFone")) {
			isPrivateFone = true;
		}
		setContentView(R.layout.select_passcode);
        if (!isPrivateFone) {
        	GeneralUtils.setScreenBackground(findViewById(R.id.spMainLayout));
        }
        if ( ClientApp.isXlarge) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        dotTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, this.getResources().getDisplayMetrics());
        enterPasscodeText = (TextView) findViewById(R.id.spEnterPasscode);
        secondLayout = (RelativeLayout) findViewById(R.id.spSecondLayout);
        secondLayout1 = (RelativeLayout) findViewById(R.id.spSecondLayout1);
        wrongPasscodeText = (TextView) findViewById(R.id.spWrongPasscode1);
        passcodeField = (EditText) findViewById(R.id.spPassCodeValue);
        expiredLayout = (LinearLayout) findViewById(R.id.spPasscodeExpired);
		
        if (this.getIntent().getExtras() != null) {
			oldPasscode = this.getIntent().getExtras().getString("old_passcode");
		}
       if (oldPasscode != null && !oldPasscode.isEmpty()) {
    	   expiredLayout.setVisibility(View.VISIBLE);
       } else {
    	   expiredLayout.setVisibility(View.GONE);
       }
	}

	public void appendDigit(String digit) {
		String input = passcodeField.getText().toString();
		// At most 8 digits; each added digit hides both message layouts and redraws the dots for
		// the new length.
		if (input != null && input.length() < 8) {
			secondLayout1.setVisibility(View.INVISIBLE);
			secondLayout.setVisibility(View.INVISIBLE);
			passcodeField.setText(passcodeField.getText() + digit);
			passcodeField.setTextColor(getResources().getColor(R.color.whiteColor));
			updateDots(passcodeField.length(), dotTextSize);
		}
	}

	/**
	 * Shows the message in secondLayout1 while hiding secondLayout, and clears the entry and dots;
	 * firstPasscode is left as it is.
	 */
	public void showWrongPasscode(String message) {
	    secondLayout.setVisibility(View.INVISIBLE);
	    secondLayout1.setVisibility(View.VISIBLE);
	    wrongPasscodeText.setText(message);
	    passcodeField.setText("");
	    passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	public void myClickHandler(View view) {
		// Any keypad press hides the expired notice.
		expiredLayout.setVisibility(View.GONE);
		switch (view.getId()) {
		case R.id.selectPasscode0:
			appendDigit("0");
			break;
		case R.id.selectPasscode1:
			appendDigit("1");
			break;
		case R.id.selectPasscode2:
			appendDigit("2");
			break;
		case R.id.selectPasscode3:
			appendDigit("3");
			break;
		case R.id.selectPasscode4:
			appendDigit("4");
			break;
		case R.id.selectPasscode5:
			appendDigit("5");
			break;
		case R.id.selectPasscode6:
			appendDigit("6");
			break;
		case R.id.selectPasscode7:
			appendDigit("7");
			break;
		case R.id.selectPasscode8:
			appendDigit("8");
			break;
		case R.id.selectPasscode9:
			appendDigit("9");
			break;
		// Deletes the last digit, if any, and redraws the dots; an empty field is left untouched.
		case R.id.selectPasscode_del: {
			String temp = passcodeField.getText().toString();
			if (temp != null && temp.length() > 0) {
				String result = temp.substring(0, temp.length() - 1);
				secondLayout1.setVisibility(View.INVISIBLE);
				secondLayout.setVisibility(View.INVISIBLE);
				passcodeField.setText(result);
				updateDots(passcodeField.length(), dotTextSize);
			}
			return;
		}
		case R.id.spPasscodeOK: {
			String passcodeStr = passcodeField.getText().toString();
			Button okBtn = (Button) findViewById(R.id.spPasscodeOK);
			// OK is blocked while the entry is handled and made clickable again before the final
			// return.
			okBtn.setClickable(false);
			if (passcodeStr == null)
				return;
			int errorCode = DEFAULT_VALUE;
			// Second step: a match clears firstPasscode and the field, then either opens the Wi-Fi
			// screen or sends the new passcode with oldPasscode; a mismatch drops the first entry
			// and restarts with the selectPasscode prompt.
			if (firstPasscode != null) {
				if (firstPasscode.equals(passcodeStr)) {
					firstPasscode = null;
				    okBtn.setText(R.string.ok);
				    passcodeField.setText("");
				    passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					Handler handler = new Handler();
					NuboParams params = NuboParams.getInstance();
					// Same connectivity gate as activation: with wifiDisable set and a state other
					// than 2, nothing is sent and OK is re-enabled at once.
					if (params.wifiDisable && ConnectionState.getInstance().state != 2) {
						okBtn.setClickable(true);
						try {
							GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
						} catch (ClassNotFoundException e) {
							Log.e("SelectPasscode", "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
							GeneralUtils.openScreen(this, com.taldalio.login.ErrorActivity.class);
						}
					} else {
						String url = ApiUrls.setPasscodeUrl(params.loginToken, passcodeStr, oldPasscode, null);
					    new PasscodeSelectRequest(this, url, handler, params).start();
					}
					
				} else {
					secondLayout1.setVisibility(View.INVISIBLE);
					secondLayout.setVisibility(View.VISIBLE);
					passcodeField.setText("");
					passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					enterPasscodeText.setText(R.string.selectPasscode);
					firstPasscode = null;
				}
			} else {
				// 1: accepted, 2: ascending sequence, 3: fewer than 4 distinct digits, 4: too short
				if (passcodeStr.length() < 6) {
					errorCode = 4;
				} else {
					// Collects distinct digits in order of first appearance; the first slot is
					// pre-filled but overwritten at i = 0 because digitsCount starts at 0. Eight
					// slots suffice since appendDigit stops at 8 digits.
					char[] digits = new char[8];
					digits[0] = passcodeStr.toCharArray()[0];
					int digitsCount = 0;
					for (int i = 0; i < passcodeStr.toCharArray().length; i++) {
						boolean breakLoop = false;
						for(int j = 0; j < digitsCount; j++) {
							if (digits[j] == passcodeStr.toCharArray()[i]) {
								breakLoop = true;
								break;
							}
						}
						if (breakLoop) {
							continue;
						}
						digits[digitsCount] = passcodeStr.toCharArray()[i];
						digitsCount++;
						// Once a fourth distinct digit appears, the whole entry is checked for
						// each digit being one more than the one before: 123456 keeps code 2,
						// while 135790 fails at 1 to 3 and gets code 1.
						if (digitsCount >= 4) {
							errorCode = 2;
							for(int k = 0; k < passcodeStr.toCharArray().length-1; k++) {
								int p1 = Integer.parseInt(passcodeStr.substring(k, k+1))+1;
								int p2 = Integer.parseInt(passcodeStr.substring(k+1, k+2));
								if (p1 != p2) {
									errorCode = 1;
									break;
								}
							}
							break;
						}
					}
					// Fewer than 4 distinct digits, as in 112233, gives code 3.
					if (digitsCount < 4) {
						errorCode = 3;
					}
				}
				// The switch runs on what ServiceTypes.ordinalOf returns for the code: case 0
				// stores the entry as firstPasscode and asks for it again, cases 1 to 3 show a
				// rejection message, and any other value changes nothing.
				int errorType = ServiceTypes.ordinalOf(errorCode);
				switch (errorType) {
				case 0:
					firstPasscode = passcodeStr;
					enterPasscodeText.setText(R.string.reEnterPasscode);
					passcodeField.setText("");
					passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				case 1:
					showWrongPasscode(getResources().getString(R.string.noMatchPasscode5));
					break;
				case 2:
					showWrongPasscode(getResources().getString(R.string.noMatchPasscode4));
					break;
				case 3:
					showWrongPasscode(getResources().getString(R.string.noMatchPasscode3));
				}
			}
			okBtn.setClickable(true);
			return;
		}
		}
	}

	/**
	 * Draws the digit count as a dots drawable left of the text; count 0 restores the left padding
	 * and removes the drawable, count 1 zeroes the padding, counts 2 to 8 only swap the drawable,
	 * and any other count is ignored.
	 */
	public void updateDots(int count, float paddingPixel) {
		switch (count) {
		case 0:
			passcodeField.setPadding((int) paddingPixel, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return;
		case 1:
			passcodeField.setPadding(0, 0, 0, 0);
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_1), null, null, null);
			return;
		case 2:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_2), null, null, null);
			return;
		case 3:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_3), null, null, null);
			return;
		case 4:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_4), null, null, null);
			return;
		case 5:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_5), null, null, null);
			return;
		case 6:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_6), null, null, null);
			return;
		case 7:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_7), null, null, null);
			return;
		case 8:
			passcodeField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dots_8), null, null, null);
			return;
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		Track.getInstance().trackSession("SelectPasscodeOnPause", 1, "SelectPasscode OnPuse screen");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (passcodeField != null) {
			// Redraws the dots to match the field's current length on return to the screen.
			updateDots(passcodeField.length(), dotTextSize);
		}
		Track.getInstance().trackSession("SelectPasscodeOnResume", 1, "SelectPasscode On Resume screen");
		LoginController.getInstance().reCheckValidation(this);
	}
}
