/*
 * SSLSocketFactory wrapper over a default TLS context. Every createSocket overload delegates to
 * the inner factory and passes the result through wrapSocket. wrapSocket narrows the enabled
 * protocols to a single preferred one when the socket reports supporting it. Cipher suite queries
 * go straight to the inner factory.
 */
package com.meltario.freewaysdk.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory socketFactory;
    private final String emptyValue;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        emptyValue = "";
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source select the platform defaults, so
        // certificate validation follows the system trust store.
        context.init(null, null, null);
        this.socketFactory = context.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is wrapped too, so the protocol restriction is in place before it
        // connects and handshakes.
        return this.wrapSocket(this.socketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the new socket
        // also closes the underlying one.
        return this.wrapSocket(this.socketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.wrapSocket(this.socketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.wrapSocket(this.socketFactory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.wrapSocket(this.socketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.wrapSocket(this.socketFactory.createSocket(host, port, localHost, localPort));
    }

    // Restricts the socket to the preferred protocol when the platform supports it
    private Socket wrapSocket(Socket socket) {
        // Plain sockets and null pass through unchanged; only SSLSocket instances have their
        // protocols set.
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // Checking support first avoids setEnabledProtocols throwing IllegalArgumentException
            // for a protocol the socket does not know, which would break the connection.
            if (this.isTlsSupported(ssl)) {
                ssl.setEnabledProtocols(new String[]{""});
            }
        }

        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites come from the inner factory unchanged, so they are not narrowed the way
        // protocols are.
        return this.socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.socketFactory.getSupportedCipherSuites();
    }

    /**
     * Scans the socket's supported protocol names for an exact, case-sensitive match after logging
     * the full list.
     */
    private boolean isTlsSupported(SSLSocket socket) {
        Logger.debugWithDetail("TLSSocketFactory", "", "Supported Protocols: " + Arrays.toString(socket.getSupportedProtocols()));
        String[] supportedProtocols = socket.getSupportedProtocols();
        for (String protocol : supportedProtocols) {
            if (protocol.equals("")) {
                return true;
            }
        }

        return false;
    }
}
