/*
 * Handles two buttons on the ActiveSession screen. Cancel stops validation, starts it again with
 * checkValidation and finishes the screen. Close-session builds a closeOtherSessions request on
 * the management URL and starts a SessionCallback with it. Clicks from any other view do nothing.
 */
package com.taldalio.login;

import android.os.Handler;
import android.view.View;

import app.flow.SessionCallback;

import com.taldalio.api.NuboParams;

public final class ActiveSessionClickListener implements View.OnClickListener {
	
	public final ActiveSession activeSession;
	
	public ActiveSessionClickListener(ActiveSession activeSession) {
		this.activeSession = activeSession;
	}

	@Override
	public final void onClick(View view) {
		final int viewId = view.getId();
		if (viewId == R.id.cancelBtn) {
			// Each button is made unclickable before acting so repeated taps don't repeat the
			// action.
			activeSession.cancelButton.setClickable(false);
			final LoginController loginController = LoginController.getInstance();
			loginController.stopValidation();
			loginController.checkValidation(activeSession, false, null);
			activeSession.finish();
		} else if (viewId == R.id.closeSessBtn) {
			activeSession.closeSessionButton.setClickable(false);
			NuboParams nuboParams = NuboParams.getInstance();
			// loginToken is added without URL encoding, unlike the other request URLs.
			String closeSessionsUrl = nuboParams.getMgmtUrl() + "/closeOtherSessions?loginToken="
					+ nuboParams.loginToken;
			// The Handler is created on the thread running onClick, the UI thread, and is handed
			// to SessionCallback together with the screen and URL.
			Handler handler = new Handler();
			new SessionCallback(activeSession, closeSessionsUrl, handler).start();
		}
	}
}
