/*
 * Binds the server's socket, then accepts connections until that socket closes, handing each
 * accepted socket and its input stream to the server's async runner. A bind failure is stored
 * rather than thrown, so another thread can check isBound and getBindException once run has
 * started.
 */
package com.meltario.freewaysdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

public class ServerRunnable implements Runnable {

    /**
     * Read timeout in milliseconds applied to each accepted socket; zero or below leaves the
     * socket's own default.
     */
    private final int timeout;
    private IOException bindException;
    private boolean bound = false;

    private HttpServer server;

    public ServerRunnable(HttpServer httpServer, int timeout) {
        this.server = httpServer;
        this.timeout = timeout;
    }

    public IOException getBindException() {
        return bindException;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public void run() {
        try {
            // Binds to hostname and port when a hostname is set, otherwise to the port on all
            // local addresses.
            server.getServerSocket()
                    .bind(server.hostname != null ?
                            new InetSocketAddress(server.hostname, server.port)
                            : new InetSocketAddress(server.port));
            bound = true;
        } catch (IOException e) {
            // After a bind failure the accept loop never starts, so the thread simply ends.
            this.bindException = e;
            return;
        }
        // Closing the server socket makes a blocked accept throw; the loop then sees isClosed and
        // exits.
        do {
            try {
                final Socket finalAccept = server.getServerSocket().accept();
                if (this.timeout > 0) {
                    finalAccept.setSoTimeout(this.timeout);
                }
                final InputStream inputStream = finalAccept.getInputStream();
                server.asyncRunner.exec(server.createClientHandler(finalAccept, inputStream));
            } catch (IOException e) {
                // A failure to accept or set up one client is only logged and the loop continues,
                // so one broken connection does not stop the server.
                HttpServer.LOG.log(Level.FINE, "Communication with the client broken", e);
            }
        } while (!server.getServerSocket().isClosed());
    }
}
