/*
 * Serves one accepted client connection on its own thread, handing requests over it to a
 * SessionHandler until the socket closes. run builds the session from the server's temp file
 * manager factory and the socket streams, then loops over requests. When the loop ends, by closing
 * or by an exception, the finally block closes every stream and the socket, removes this handler
 * from the server's async runner and disconnects any pending response. shutdown can be called from
 * another thread to force that end.
 */
package com.meltario.freewaysdk.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class ClientSocketHandler implements Runnable {
    private final HttpServer server;
    private final InputStream inputStream;
    private final Socket socket;
    private SessionHandler handler;

    public ClientSocketHandler(HttpServer server, InputStream inputStream, Socket socket) {
        this.server = server;
        this.inputStream = inputStream;
        this.socket = socket;
    }

    /**
     * Reads the field once into a local so the null check and the disconnect act on the same
     * session; before run creates the session there is nothing to disconnect.
     */
    private void closeSession() {
        SessionHandler handler = this.handler;
        if (handler != null) {
            ResponseDataHandler responseDataHandler = handler.getResponse();
            if (responseDataHandler != null) {
                responseDataHandler.disconnect();
            }
        }
    }

    /**
     * Closing the socket from outside makes a blocked read in run fail with a SocketException,
     * which ends the request loop and runs its cleanup.
     */
    public void shutdown() {
        HashUtils.closeQuietly(inputStream);
        HashUtils.closeQuietly(socket);
        closeSession();
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            outputStream = this.socket.getOutputStream();
            TempFileManager tempFileManager = server.getTempFileManagerFactory().create();

            handler = new SessionHandler(server, tempFileManager, this.inputStream, outputStream,
                    this.socket.getInetAddress());
            // Each pass handles one request; the loop only stops when the socket is closed or
            // handleRequest throws.
            while (!this.socket.isClosed()) {
                handler.handleRequest();
            }
        } catch (Exception e) {
            // A SocketException carrying the session's shutdown message and any
            // SocketTimeoutException count as normal endings and are not logged; every other
            // exception is logged as severe.
            if (!(e instanceof SocketException) || !SessionHandler.SHUTDOWN_MESSAGE.equals(e.getMessage()))
            {
                if (!(e instanceof SocketTimeoutException)) {
                    HttpServer.LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
                }
            }
        } finally {
            HashUtils.closeQuietly(outputStream);
            HashUtils.closeQuietly(this.inputStream);
            HashUtils.closeQuietly(this.socket);
            // Deregistering here, in finally, keeps the runner's list from holding handlers whose
            // connection has already ended.
            server.asyncRunner.remove(this);
            closeSession();
        }
    }
}
