/*
 * Holds one TlsContextFactory reference, which stays null until it is assigned.
 */
package com.taldalio.api;

public final class SecurityProvider {
    public TlsContextFactory tlsContext = null;
}
