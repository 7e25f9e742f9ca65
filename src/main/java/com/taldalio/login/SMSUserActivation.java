/*
 * Collects a phone number with its country dialing code, validates it, and starts an SMS
 * activation request built from it. onCreate binds the views, attaches listener objects that each
 * receive this activity, pre-fills the dialing code from the SIM's country, and fills the country
 * spinner from getCountries, which parses a string-array resource once and caches it in countries.
 * sendActivationLink is the send path: it checks connectivity, normalises and validates the
 * number, derives an owner id and a signed URL, and hands them to SmsActivationRequest.
 * showPhoneError reports a bad number and re-enables the send button that sendActivationLink
 * disabled.
 */
package com.taldalio.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.taldalio.api.ApiUrls;
import com.taldalio.api.ClientApp;
import com.taldalio.api.ConnectionState;
import com.taldalio.api.NuboParams;
import com.taldalio.api.StringJoiner;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import app.flow.SmsActivationRequest;
import app.flow.ActivationTextWatcher;
import app.flow.OptionItem;
import app.flow.OptionSelectedListener;
import app.flow.SmsActivationEditorActionListener;
import app.flow.SmsActivationTouchListener;
import app.client.support2.GeneralUtils;

import java.util.Locale;

public class SMSUserActivation extends NuboActivity {

	/**
	 * View fields are null until onCreate assigns them.
	 */
	public Button sendButton;
	public Spinner countrySpinner;
	public EditText phoneNumberField;
	public EditText countryCodeField;
	public TextView errorText;

	public boolean isPrivateFone = false;
	/**
	 * Cache for getCountries; null until its first call, then reused so the resource is parsed
	 * only once.
	 */
	public OptionItem[] countries = null;
	public static final int DEFAULT_STATE = 0;

	public final Handler handler = new Handler();

	public final SendButtonClickListener sendClickListener = new SendButtonClickListener(this);

	/**
	 * Does nothing when no view has focus, because the window token passed to the input method
	 * manager is taken from the focused view.
	 */
	public static void hideSoftKeyboard(SMSUserActivation activity) {
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Parses with no default region, so the number must carry a leading + and its country code;
	 * empty input and parse failures both give false instead of throwing.
	 */
	private boolean isValidMobileNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			return phoneUtil.isValidNumber(phoneUtil.parse(number, null));
		} catch (Exception e) {
			Log.e("SMSUserActivation", "isValidMobileNumber Error", e);
			return false;
		}
	}

	public void sendActivationLink() {
		NuboParams params = NuboParams.getInstance();
		// With the wifiDisable flag set and a connection state other than 2, opens
		// WifiDisableActivity (found by name, with ErrorActivity as the fallback if that class is
		// absent) and sends nothing.
		if (params.wifiDisable) {
			if (ConnectionState.getInstance().state != 2) {
				try {
					GeneralUtils.openScreen(this, Class.forName("com.taldalio.login.WifiDisableActivity"));
				} catch (ClassNotFoundException e) {
					Log.e("sendActivationLink", "WifiDisableActivity. Class Not Found Exception"+e.getMessage());
					GeneralUtils.openScreen(this, com.taldalio.login.ErrorActivity.class);
				}
				return;
			}
		}
		// Disabled before validation; showPhoneError re-enables it on bad input, while on success
		// it stays off until onResume enables it again.
		sendButton.setEnabled(false);
		// 12dp converted to pixels for this display, passed through to the request.
		int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());

		String number = phoneNumberField.getText().toString();
		// Only one leading zero is dropped before the dialing code is prefixed: code 972 and
		// number 0501234567 give 972501234567, which is validated as +972501234567.
		if (number.startsWith("0"))
			number = number.substring(1);
		String fullNumber = countryCodeField.getText().toString() + number;
		String ownerId;
		String activation;
		String phone = null;
		// The empty check reads the raw field trimmed, so whitespace-only input gets the
		// empty-field message rather than the invalid-number one.
		if (phoneNumberField.getText().toString().trim().equals("")) {
			showPhoneError(true);
			return;
		} else if (!isValidMobileNumber("+" + fullNumber)) {
			showPhoneError(false);
			return;
		}
		// Masked mode uses a SHA-256 hex of the number before @defaultDomain, sends activation N
		// and passes the plain number separately; otherwise the owner id is built from the number
		// itself and the domain, with activation Y and no phone.
		if (params.maskedId) {
			ownerId = ApiUrls.sha256Hex(fullNumber) + "@" + NuboParams.getInstance().defaultDomain;
			activation = "N";
			phone = fullNumber;
		} else {
			ownerId = StringJoiner.builderOf(fullNumber, "@").append(NuboParams.getInstance().defaultDomain).toString();
			activation = "Y";
		}

		// Signs the owner id with the stored device id; the same device id also goes into the URL.
		String hmac = GeneralUtils.computeHmacSignature(ownerId, params.getStoredDeviceId());
		String url = ApiUrls.activateUrl(ownerId, params.regId, params.getStoredDeviceId(),
				params.subscriberId, hmac, activation, ClientApp.versionName, GeneralUtils.getDeviceName(),
				params.hideAppPackageName, phone);
		
		new SmsActivationRequest(this, url, params, fullNumber, ownerId, paddingPixel).start();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The privateFone flavor keeps the layout's own background instead of the custom screen
		// background.
		if (NuboParams.getInstance().clientFlavor.equals("privateFone")) {
			isPrivateFone = true;
		}
		setContentView(R.layout.sms_user_activation);
		if (!isPrivateFone) {
			GeneralUtils.setScreenBackground(findViewById(R.id.nuboUserLayout));
		}
		if (ClientApp.isXlarge) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		countryCodeField = (EditText) findViewById(R.id.smsCountryCode);
		phoneNumberField = (EditText) findViewById(R.id.smsPhoneNumber);
		countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
		sendButton = (Button) findViewById(R.id.nbSendButton);
		sendButton.setOnClickListener(sendClickListener);
		errorText = (TextView) findViewById(R.id.nbErrorTV);
		phoneNumberField.setOnEditorActionListener(new SmsActivationEditorActionListener(this));
		phoneNumberField.addTextChangedListener(new ActivationTextWatcher(this));

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Upper-cased SIM country ISO, compared with each OptionItem.value to pick a default; if
		// none matches, the code field keeps its layout text and the spinner stays at position 0.
		String countryCodeValue = telephonyManager.getSimCountryIso().toUpperCase().trim();
		OptionItem defaultCountryItem = null;
		int selection = -1;
		OptionItem[] cArray = getCountries();
		for (int i = 0; i < cArray.length; i++) {
			if (cArray[i].value.equals(countryCodeValue)) {
				defaultCountryItem = cArray[i];
				break;
			}
		}
		if (defaultCountryItem != null)
			countryCodeField.setText(defaultCountryItem.label);

		// Same cached array as cArray; the spinner shows the localized country names held in code,
		// and selection records the default country's index.
		OptionItem[] countries = getCountries();
		String countryNames[] = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			countryNames[i] = countries[i].code;
			if (defaultCountryItem != null && defaultCountryItem.value == countries[i].value) {
				selection = i;
			}
		}
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
				R.layout.country_item, countryNames);
		countrySpinner.setAdapter(countryAdapter);
		if (selection >= 0) {
			countrySpinner.setSelection(selection);
		}
		countrySpinner.setOnItemSelectedListener(new OptionSelectedListener(this, countries));
		// The keyboard is forced visible only if the phone field actually took focus.
		boolean checkStatus = phoneNumberField.requestFocus();
		if (checkStatus) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sendButton.setEnabled(true);
		if (NuboParams.getInstance().checkAntivirus) {
		}
		Track.getInstance().trackSession("ExisitingUserOnResume", 1, "ExistingUserActivation OnResume screen");
	}

	public OptionItem[] getCountries() {
		if (countries != null) {
			return countries;
		}

		// Each entry must be label,region; split[1] throws on an entry without a comma. The region
		// becomes a country name in the device's current locale, so region FR shows as France on
		// an English device.
		String cArray[] = getResources().getStringArray(R.array.CountryCodes);
		countries = new OptionItem[cArray.length];
		for (int i = 0; i < cArray.length; i++) {
			String split[] = cArray[i].split(",");
			String countryName = new Locale("", split[1].trim())
					.getDisplayCountry(Locale.getDefault());
			OptionItem oi = new OptionItem();
			oi.label = split[0];
			oi.value = split[1];
			oi.code = countryName;
			countries[i] = oi;
		}
		return countries;
	}

	public void showPhoneError(boolean empty) {
		// Marks the field red and shows the empty or invalid message; re-enabling the button lets
		// the user retry.
		phoneNumberField.setBackgroundResource(R.drawable.red_rounded);
		if (empty)
			errorText.setText(R.string.emptyField);
		else
			errorText.setText(R.string.invalidPhoneNumber);
		errorText.setVisibility(View.VISIBLE);
		sendButton.setEnabled(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Track.getInstance().trackSession("ExisitingUserOnPause", 1, "ExistingUserActivation OnPause screen");
	}
	
	/**
	 * Recursive walk: every view that is not an EditText, containers included, gets a touch
	 * listener, and each ViewGroup's children are visited in turn.
	 */
	public void setupUI(View view) {

	    // Set up touch listener for non-text box views.
	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new SmsActivationTouchListener(this));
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
