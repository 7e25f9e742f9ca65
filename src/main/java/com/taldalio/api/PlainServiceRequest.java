/*
 * A MgmtApiCall built with the flags false and true whose JSON reply is passed unchanged to the
 * supplied ServiceCallback.
 */
package com.taldalio.api;

import org.json.JSONObject;

public final class PlainServiceRequest extends MgmtApiCall {

    @Override
    public final void callback(JSONObject obj) {
        this.callback.callback(obj);
    }

    public PlainServiceRequest(String url, JSONObject params, ClientApp.ServiceCallback callback) {
        super(false, url, params, true);
        this.callback = callback;
    }

    public final ClientApp.ServiceCallback callback;
}
