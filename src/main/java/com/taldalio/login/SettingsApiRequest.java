/*
 * Management API call made from the settings screen. Its callback wraps the JSON reply in an
 * ActivationResponseHandler and posts it on the given Handler, so the reply is handled on that
 * Handler's thread.
 */
package com.taldalio.login;

import android.os.Handler;

import com.taldalio.api.MgmtApiCall;

import org.json.JSONObject;

public final class SettingsApiRequest extends MgmtApiCall {
    public final SettingsActivity.SettingsFragment settings;
    public final Handler handler;

    public SettingsApiRequest(SettingsActivity.SettingsFragment settings, String uri, Handler handler) {
        super(true, uri, null, false);
        this.settings = settings;
        this.handler = handler;
    }

    @Override
    public final void callback(JSONObject json) {
        handler.post(new ActivationResponseHandler(this, json));
    }
}
