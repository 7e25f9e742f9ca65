/*
 * Builds the query-string URLs that the client sends to the management server, one static method
 * per server call, each reading the shared NuboParams singleton for the base URL and feature
 * flags. When clientAuthEnabled is set, activate and validate go to the /client/auth paths,
 * activation URLs end with the signer's public key through withPublicKey, and validate ends with a
 * JWT signed over the activation key. When NuboParams.withService is set, passcode, stream and
 * session URLs end with the session id through withSessionId. Values pass through urlEncode only
 * where a method calls it; the rest are joined as passed.
 */
package com.taldalio.api;

import android.text.TextUtils;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

public abstract class ApiUrls {

	/**
	 * Builds the activation URL for a device, with deviceid first because it carries the '?' and
	 * every later parameter opening with '&'. alreadyUser must not be null: a null is caught at
	 * the encode step below and leaves an empty value, but the equals check near the end then
	 * throws.
	 */
	public static String activateUrl(String user, String regid,
			String deviceid, String imsi, String signature, String alreadyUser,
			String playerVersion, String deviceName,
			String hideNuboAppPackageName, String phoneNumber) {
		NuboParams p = NuboParams.getInstance();
		String mgmtUrl = p.getMgmtUrl();
		String urlActivate;
		if (p.clientAuthEnabled)
			urlActivate = mgmtUrl + "/client/auth/activate";
		else
			urlActivate = mgmtUrl + "/activate";
		String url = urlActivate + "?deviceid=" + deviceid;
		url += "&email=" + urlEncode(user) + "&regid=" + regid + "&signature="
				+ urlEncode(signature);
		try {
			url += "&alreadyUser=" + URLEncoder.encode(alreadyUser, "UTF-8");
		} catch (Exception e) {
			Log.e("client.Debugger", "validateHTTP_URI: ", e);
			url += "&alreadyUser=";
		}
		url += "&deviceType=Android";
		url += "&playerVersion=" + playerVersion;
		url += "&deviceName=" + urlEncode(deviceName);
		url += "&imsi=" + imsi;
		url += "&hideNuboAppPackageName=" + hideNuboAppPackageName;
		// phoneNumber is left out entirely when null; when encoding fails the key is still sent,
		// with an empty value.
		if (phoneNumber != null) {
			url += "&phoneNumber=";
			try {
				url += URLEncoder.encode(phoneNumber, "UTF-8");
			} catch (Exception e) {
				Log.e("client.Debugger", "validateHTTP_URI: ", e);
				url += "";
			}
		}

		// "N" marks a new user, so NA placeholder name fields go with the request in place of the
		// real ones that activateWithNameUrl sends.
		if (alreadyUser.equals("N")) {
			url += "&first=NA&last=NA&title=NA";
		}

		if (p.clientAuthEnabled)
			url = withPublicKey(url);

		return url;
	}

	/**
	 * Builds the same activation call with the user's real first name, last name and title instead
	 * of NA placeholders; it sends no alreadyUser, phoneNumber or hideNuboAppPackageName
	 * parameter.
	 */
	public static String activateWithNameUrl(String first, String last,
			String title, String regid, String user, String deviceid, String imsi,
			String signature, String playerVersion, String deviceName) {
		NuboParams p = NuboParams.getInstance();
		String mgmtUrl = p.getMgmtUrl();
		String urlActivate;
		if (p.clientAuthEnabled)
			urlActivate = mgmtUrl + "/client/auth/activate";
		else
			urlActivate = mgmtUrl + "/activate";

		String url = urlActivate + "?deviceid=" + deviceid;
		url += "&email=" + urlEncode(user);
		url += "&first=" + urlEncode(first);
		url += "&last=" + urlEncode(last);
		url += "&title=" + urlEncode(title);
		url += "&regid=" + regid;
		url += "&signature=" + signature;
		url += "&deviceType=Android";
		url += "&playerVersion=" + playerVersion;
		url += "&deviceName=" + urlEncode(deviceName);
		url += "&imsi=" + imsi;

		if (p.clientAuthEnabled)
			url = withPublicKey(url);

		return url;
	}

	/**
	 * Form-encodes a value as UTF-8 and never returns null: a null input or an encoding failure
	 * both give the empty string. For example "a b@c" becomes "a+b%40c", since form encoding turns
	 * spaces into '+'.
	 */
	public static String urlEncode(String str) {
		if (str == null)
			return "";
		String s = "";
		try {
			s = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			Log.e("client.Debugger", "validateHTTP_URI: ", e);
		}
		return s;
	}

	/** Same as urlEncode. */
	public static String encode(String str) {
		return urlEncode(str);
	}

	/**
	 * The validate call a photo upload makes to get its login token: the user (provisioning id or
	 * virtual email), device id, product version and hidden-app package name.
	 */
	public static String generateProvisioningUrl(String user, String deviceId, String productVersion, String hideNuboAppPackageName) {
		return validateUrl(user, deviceId, productVersion, hideNuboAppPackageName);
	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 password as lowercase hex built through BigInteger,
	 * which drops leading zeros, so a digest whose first byte is 0x0a gives a string starting with
	 * "a" and shorter than 64 characters.
	 */
	public static String sha256Hex(final String password) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		digest.update(password.getBytes(StandardCharsets.UTF_8));
		final BigInteger hash = new BigInteger(1, digest.digest());
		return hash.toString(16);
	}

	/**
	 * Builds the validate call that trades the user and device for a login token. The activation
	 * key stored in NuboParams is sent as is and, in client-auth mode, is also what the JWT signs.
	 * timeZone is the device default zone ID such as "Europe/Paris", appended without encoding.
	 */
	public static String validateUrl(String username, String deviceId, String playerVersion, String hideNuboAppPackageName) {
		// In service mode a fixed marker string is sent instead of the real device id.
		String realDeviceId = NuboParams.withService ? "#$!$#" : deviceId;

		final NuboParams p = NuboParams.getInstance();
		final String key = p.activationKey;
		String validateUrl;
		String timeZone = TimeZone.getDefault().getID();

		if (p.clientAuthEnabled)
			validateUrl = p.getMgmtUrl() + "/client/auth/validate";
		else
			validateUrl = p.getMgmtUrl() + "/validate";

		String url = validateUrl + "?username=" + urlEncode(username) +
				"&deviceid=" + realDeviceId +
				"&activationKey=" + key +
				"&playerVersion=" + playerVersion +
				"&timeZone=" + timeZone +
				"&hideNuboAppPackageName=" + hideNuboAppPackageName;

		// Hide App mode - set a flag for the new process
		if(NuboClientActivity.hideAppMode && hideNuboAppPackageName != null && hideNuboAppPackageName.length() > 0)
			url = url	+ "&newProcess=true";

		// Session timeout feature.
		// We check if the parameter is available and if the timeout value was set.
		// In that case we add the parameter value to the validate call.
		if (p.sessionTimeoutEnabled && p.sessionTimeout > 0)
			url = url + "&sessionTimeout=" + p.sessionTimeout;

		// The JWT is always the last parameter.
		if (p.clientAuthEnabled) {
			url += "&jwt=";
			String jwt = RequestSigner.getInstance().sign(key);
				url += urlEncode(jwt);
		}
		return url;
	}

	/**
	 * Builds the FIDO re-registration call; the login token is appended as passed, while
	 * requestType and DUID are each added, encoded, only when non-null, and an encoding failure
	 * leaves that key with an empty value.
	 */
	public static String reregisterFidoAuthUrl(String loginCode, String requestType, String duid) {
		String url;
		NuboParams p = NuboParams.getInstance();
		url = p.getMgmtUrl() + "/reregisterFidoAuth?loginToken=" + loginCode;
		if (requestType != null) {
			url += "&requestType=";
			try {
				url += URLEncoder.encode(requestType, "UTF-8");
			} catch (Exception e) {
				Log.e("client.Debugger", "validateHTTP_URI: ", e);
			}
		}

		if (duid != null) {
			url += "&DUID=";
			try {
				url += URLEncoder.encode(duid, "UTF-8");
			} catch (Exception e) {
				Log.e("client.Debugger", "validateHTTP_URI: ", e);
			}
		}

		return url;
	}

	/**
	 * Appends the signer's encoded public key, or nothing when the signer has none; the URL must
	 * already hold a '?' query because the parameter opens with '&'.
	 */
	public static String withPublicKey(String url) {
		String key = RequestSigner.getInstance().getPublicKey();
		if(key != null) {
			url += "&public_key=";
			url += urlEncode(key);
		}
		return url;
	}

	/**
	 * deleteCacheDeviceData is only sent when the cached server revision is at least 400; for
	 * revision 399 the URL carries just the login token.
	 */
	public static String logoutUserUrl(String loginToken, boolean deleteCache) {
		NuboParams p = NuboParams.getInstance();
		String urlLogoutUser = p.getMgmtUrl() + "/logoutUser?loginToken=";

		String url = urlLogoutUser + loginToken;
		if(ClientApp.getCachedRevision() >= 400)
		{
			url += "&deleteCacheDeviceData=";
			url += (deleteCache) ? "Y" : "N";
			Log.i("logoutUser", "deleteCacheDeviceData: " + deleteCache);
		}

		return url;
	}

	/**
	 * The new passcode is always sent, a null one as an empty value; old and confirm passcodes are
	 * added only when TextUtils.isEmpty is false, which treats null and "" alike.
	 */
	public static String setPasscodeUrl(String loginToken,
			String newPasscode, String oldPasscode, String confirmPasscode) {
		NuboParams p = NuboParams.getInstance();
		String mgmtUrl = p.getMgmtUrl();
		String url = mgmtUrl
				+ "/setPasscode?loginToken=" + loginToken;
		url += "&passcode=" + urlEncode(newPasscode);
		if (!TextUtils.isEmpty(oldPasscode)) {
			url += "&oldpasscode=" + urlEncode(oldPasscode);
		}
		if (!TextUtils.isEmpty(confirmPasscode)) {
			url += "&passcode2=" + urlEncode(confirmPasscode);
		}

		if (NuboParams.withService) {
			url = withSessionId(url);
		}

		return url;
	}

	public static String checkPasscodeUrl(String loginToken, String passcode) {
		NuboParams p = NuboParams.getInstance();
		String mgmtUrl = p.getMgmtUrl();
		String url = mgmtUrl
				+ "/checkPasscode?loginToken=" + loginToken;
		url += "&passcode=" + urlEncode(passcode);
		
		if (NuboParams.withService) {
			url = withSessionId(url);
		}

		return url;
	}

	/**
	 * For live streams the name gets the "_req.m3u8" suffix, so "cam1" is requested as
	 * "cam1_req.m3u8" with isLive=true; the name itself is appended unencoded.
	 */
	public static String streamsFileUrl(String loginToken,
			String streamName, boolean isLive) {
		NuboParams p = NuboParams.getInstance();
		String mgmtUrl = p.getMgmtUrl();
		
		String strIsLive = "false";
		if (isLive) {
			streamName += "_req.m3u8";
			strIsLive = "true";
		}
		

		String url = mgmtUrl + "/getStreamsFile?loginToken=" + loginToken;
		url += "&streamName=" + streamName;
		url += "&isLive=";
		try {
			url += URLEncoder.encode(strIsLive, "UTF-8");
		} catch (Exception e) {
			Log.e("client.Debugger", "validateHTTP_URI: ", e);
		}
		
		if (NuboParams.withService) {
			url = withSessionId(url);
		}

		return url;
	}
	
	/**
	 * platid is added only for a non-empty platform id. Here the login token is encoded, unlike
	 * the other calls that take one; the time zone is appended as passed.
	 */
	public static String startSessionUrl(String loginToken, String timeZone) {
		NuboParams p = NuboParams.getInstance();

		String platId = p.mgmtPlatformId;
		String plat_id_str = "";
		if ((platId != null) && (platId.length() > 0)) {
			plat_id_str = "&platid=";
			try {
				plat_id_str = plat_id_str
						+ URLEncoder.encode(platId, "UTF-8");
			} catch (Exception e) {
				Log.e("client.Debugger", "validateHTTP_URI: ",
						e);
			}
		}

		String mgmtUrl = p.getMgmtUrl();

		String url = mgmtUrl + "/startsession?loginToken="
				+ ApiUrls.urlEncode(loginToken) + plat_id_str
				+ "&timeZone=";
		url += timeZone;

		if (NuboParams.withService) {
			url = withSessionId(url);
		}

		return url;
	}

	/**
	 * Appends the encoded session id; the key is added before encoding, so a failure still leaves
	 * "&sessionid=" with an empty value.
	 */
	public static String withSessionId(String url) {
		NuboParams p = NuboParams.getInstance();
		String sessionId = NuboParams.getSessionId();
		url += "&sessionid=";
		try {
			url += URLEncoder.encode(sessionId,
					"UTF-8");
		} catch (Exception e) {
			Log.e("client.Debugger", "validateHTTP_URI: ", e);
		}
		return url;
	}

}
