/*
 * Reacts to BiometricPrompt results for the BiometricLogin screen. Errors and failed attempts show
 * a toast and reveal the retry button. On success, the cipher from the prompt either encrypts a
 * fresh random UUID and stores it as biometric_token, when a new key was just created, or decrypts
 * the stored token. The plain token is then sent to the server's checkBiometric endpoint through a
 * BiometricCallback. Any exception in that path wipes the stored biometric data and either prompts
 * again or opens passcode recovery.
 */
package com.taldalio.login;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.flow.BiometricCallback;
import app.client.support2.GeneralUtils;

import com.taldalio.api.ApiUrls;
import com.taldalio.api.NuboParams;
import com.taldalio.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
	
	public final BiometricLogin biometricLogin;
	
	public BiometricAuthCallback(BiometricLogin biometricLogin) {
		this.biometricLogin = biometricLogin;
	}

	@Override
	public final void onAuthenticationError(int errorCode, CharSequence errString) {
		super.onAuthenticationError(errorCode, errString);
		Log.e("BiometricLogin", "Authentication error: " + errString);
		String errMsg = biometricLogin.getString(R.string.biometricAuthError, errString);
		Toast.makeText(biometricLogin.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
		// Nothing restarts the prompt here; retrying is left to the user through this button.
		biometricLogin.retryButton.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAuthenticationFailed() {
		super.onAuthenticationFailed();
		Log.e("BiometricLogin", "Authentication failed");
		String errMsg = biometricLogin.getString(R.string.biometricLoginFailed);
		Toast.makeText(biometricLogin.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
		biometricLogin.retryButton.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
		super.onAuthenticationSucceeded(result);
		Toast.makeText(biometricLogin.getApplicationContext(), biometricLogin.getString(R.string.biometricAuthSuccess), Toast.LENGTH_SHORT).show();
		
		try {
			final String token;
			// With a new key, a random UUID becomes the token and only its encrypted bytes are
			// saved. Otherwise biometricLogin.token holds those saved bytes and is decrypted back
			// to the UUID string.
			if (biometricLogin.newKeyCreated) {
				token = UUID.randomUUID().toString();
				final byte[] encryptedTheUUID = result.getCryptoObject().getCipher().doFinal(token.getBytes(Charset.defaultCharset()));
				NuboParams.getInstance().putBytesPref("biometric_token", encryptedTheUUID);
			} else {
				byte[] decrypted = result.getCryptoObject().getCipher().doFinal(biometricLogin.token);
				// Decoding uses the default charset, the same one used when the UUID was encoded
				// for encryption.
				token = new String(decrypted);
			}
			final NuboParams nuboParams = NuboParams.getInstance();
			biometricLogin.progressBar.setVisibility(View.VISIBLE);

			// Both the login token and the biometric token are URL-encoded into the query string.
			final String biometricCheckUrl = nuboParams.getMgmtUrl() +
					"/checkBiometric?loginToken=" +
					ApiUrls.urlEncode(nuboParams.loginToken) +
					"&token=" +
					ApiUrls.urlEncode(token);
			
			final Handler handler = new Handler();
	        final BiometricCallback biometricCallback = new BiometricCallback(biometricLogin, biometricCheckUrl, handler);
	        biometricCallback.start();
		} catch (Exception e) {
			// Any crypto failure deletes the stored iv and token and clears biometricValidated, so the
			// next attempt starts over with a new key.
			Log.e("BiometricLogin", "Error generating encrypted string", e);
			NuboParams params = NuboParams.getInstance();
			params.putBytesPref("biometric_iv", null);
			params.putBytesPref("biometric_token", null);
			params.biometricValidated = false;

			// With the gateway ready the prompt is shown again; otherwise resetBiometricFlag is set and the
			// passcode recovery screen opens.
			if (params.canSelectBiometricToken) {
				biometricLogin.startAuthentication();
			} else {
				// The flag is set before ForgotPasscode is opened.
				params.resetBiometricFlag = true;
				GeneralUtils.openScreen(biometricLogin, ForgotPasscode.class);
			}
		}
	}
}
