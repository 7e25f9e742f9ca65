package com.taldalio.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the management (HTTPS), gateway and audio TLS connections: a "TLSv1.2"
 * context with the platform's trust store, and every socket it creates has TLSv1.2 enabled (older
 * devices do not enable it by default). Protocols the platform enables already, such as TLSv1.3,
 * stay enabled.
 */
public final class TlsContextFactory extends SSLSocketFactory {
    private static final String TLS_V12 = "TLSv1.2";

    private final SSLSocketFactory delegate;

    /**
     * @throws java.security.NoSuchAlgorithmException when the device has no TLSv1.2
     */
    public TlsContextFactory() throws GeneralSecurityException, IOException {
        SSLContext context = SSLContext.getInstance(TLS_V12);
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            if (!protocols.contains(TLS_V12) && Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12)) {
                protocols.add(TLS_V12);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
