/*
 * The same pattern as PlainServiceRequest with the MgmtApiCall flags true and false; each JSON
 * reply goes unchanged to the supplied ServiceCallback.
 */
package com.taldalio.api;

import org.json.JSONObject;

public final class SecureServiceRequest extends MgmtApiCall {

    @Override
    public final void callback(JSONObject obj) {
        this.callback.callback(obj);
    }

    public SecureServiceRequest(String url, JSONObject params, ClientApp.ServiceCallback callback) {
        super(true, url, params, false);
        this.callback = callback;
    }

    public final ClientApp.ServiceCallback callback;
}
