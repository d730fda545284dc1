package com.meltario.freewaysdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base of the local server: listens on the loopback address and hands each client connection to
 * a {@link ClientSocketHandler} on its own thread; every request is answered by {@link #serve}.
 */
public abstract class HttpServer {

    /** The server's log. */
    static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(HttpServer.class.getName());

    /** The address the server listens on: the host's player reaches it on the device itself. */
    final String hostname;

    /** The port to listen on; 0 lets the system choose one (see {@link #getListeningPort()}). */
    final int port;

    /**
     * stop() uses this runner to close every client connection.
     */
    final AsyncRunner asyncRunner = new AsyncRunnerImpl();

    /** Routes every request to {@link #serve}. */
    final RequestRouter handler = new RequestRouter(this);

    private final ServerSocketCreator serverSocketFactory = new ServerSocketFactory();
    private final TempFileManagerFactory tempFileManagerFactory = new TempFileManagerFactory();

    private volatile ServerSocket serverSocket;
    private Thread listenThread;

    public HttpServer(int port) {
        this.hostname = "127.0.0.1";
        this.port = port;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public TempFileManagerFactory getTempFileManagerFactory() {
        return tempFileManagerFactory;
    }

    protected ClientSocketHandler createClientHandler(Socket socket, InputStream inputStream) {
        return new ClientSocketHandler(this, inputStream, socket);
    }

    /**
     * Binds the server socket and starts accepting connections on a new thread.
     *
     * @param timeout read timeout of each client socket in milliseconds (0 or less: none)
     * @param daemon  whether the accepting thread is a daemon thread
     * @throws IOException when the socket cannot be bound
     */
    public void start(int timeout, boolean daemon) throws IOException {
        serverSocket = (ServerSocket) serverSocketFactory.create();
        // Address reuse only takes effect if it is set before the socket is bound.
        serverSocket.setReuseAddress(true);

        ServerRunnable serverRunnable = new ServerRunnable(this, timeout);
        listenThread = new Thread(serverRunnable);
        listenThread.setDaemon(daemon);
        listenThread.setName("Local HTTP server listener");
        listenThread.start();
        // Polls every 10 ms until the listener thread has bound or failed to bind. Then start
        // either returns with the port known or throws the bind error.
        while (!serverRunnable.isBound() && serverRunnable.getBindException() == null) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, so start may return before the socket is
                // bound.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (serverRunnable.getBindException() != null) {
            throw serverRunnable.getBindException();
        }
    }

    /**
     * Closes the server socket and every client connection, and waits for the accepting thread.
     */
    public void stop() {
        // The socket is closed first, so a thread blocked in accept() on it gets a SocketException
        // before the join waits.
        HashUtils.closeQuietly(serverSocket);
        asyncRunner.closeAll();
        if (listenThread != null) {
            try {
                listenThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the listener thread may still be running
                // when stop returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The bound port, or -1 when the server is not listening. */
    public final int getListeningPort() {
        // serverSocket is volatile, so it is read once into a local to keep the null check and the
        // call on the same object.
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * Answers one request.
     *
     * @param session the client session that read the request
     * @return the response to send
     */
    public abstract HttpResponse serve(ClientSession session);
}
