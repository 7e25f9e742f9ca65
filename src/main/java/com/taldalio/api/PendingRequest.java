package com.taldalio.api;

/**
 * A request queued for the gateway while no session is connected (e.g. a notification the user
 * deleted). The session sends each one as command 21 (packageName, payload) once it is connected.
 */
public final class PendingRequest {
    public final String packageName;
    public final String payload;

    /**
     * @param payload     the request data, e.g. the notification key hash
     * @param packageName the remote package the request is for
     */
    public PendingRequest(String payload, String packageName) {
        this.payload = payload;
        this.packageName = packageName;
    }
}
