/*
 * Handles the change-email button on the ActivationLink screen. It stops login validation and
 * opens ExistingUserActivation or CreatePlayer, depending on the createuserdisable boolean
 * resource. Then it closes the current screen.
 */
package com.taldalio.login;

import android.view.View;

import app.client.support2.GeneralUtils;

public final class ActivationLinkClickListener implements View.OnClickListener {
	
	public final ActivationLink activationLink;
	
	public ActivationLinkClickListener(ActivationLink activationLink) {
		this.activationLink = activationLink;
	}

	@Override
	public final void onClick(View arg0) {
		if (arg0.getId() == R.id.activationChangeEmailBtn) {
			// The button is disabled first so a second tap cannot open the next screen twice.
			// Nothing here re-enables it.
			activationLink.changeEmailButton.setClickable(false);
			final LoginController loginController = LoginController.getInstance();
			loginController.stopValidation();
			Class userActivation;
			if (activationLink.getResources().getBoolean(R.bool.createuserdisable)) {
				userActivation = ExistingUserActivation.class;
			} else {
				userActivation = CreatePlayer.class;
			}
			
			GeneralUtils.openScreen(activationLink, userActivation);
			activationLink.finish();
		}
	}
}
