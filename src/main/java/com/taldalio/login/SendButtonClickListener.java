/*
 * Forwards clicks on the nbSendButton view to SMSUserActivation.sendActivationLink and ignores
 * clicks from any other view it is attached to.
 */
package com.taldalio.login;

import android.view.View;

public final class SendButtonClickListener implements View.OnClickListener {
    public final SMSUserActivation activation;

    public SendButtonClickListener(SMSUserActivation sMSUserActivation) {
        this.activation = sMSUserActivation;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.nbSendButton) {
            this.activation.sendActivationLink();
        }
    }
}
