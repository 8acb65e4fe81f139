/*
 * Wraps the platform's default TLS socket factory so that every socket made through any
 * createSocket overload passes through enableTLS. That step adds TLSv1.1 and TLSv1.2 to the
 * enabled protocols when the socket supports them, and keeps the protocols already enabled.
 * getInstance builds one shared instance on first use, under the class lock.
 */
package com.brisalio.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables TLS 1.1 and 1.2 on every socket it makes, where the platform
 * supports them; older platforms leave them off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private static TLSSocketFactory instance;

    private final SSLSocketFactory delegate;

    private TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static synchronized TLSSocketFactory getInstance() throws GeneralSecurityException {
        if (instance == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            context.init(null, null, null);
            instance = new TLSSocketFactory(context.getSocketFactory());
        }
        return instance;
    }

    private static Socket enableTLS(Socket socket) {
        // Sockets that are not SSL sockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // The set keeps the enabled order and adds no duplicates. For example, enabled {TLSv1}
            // with both protocols supported becomes {TLSv1, TLSv1.1, TLSv1.2}.
            Set<String> enabled = new LinkedHashSet<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
        return socket;
    }

    /**
     * Cipher suites are taken from the delegate unchanged; only the protocols are altered.
     */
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
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }
}
