package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.http.server.PlaybackUrlHandler;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * This class will provide singleton instance of HttpServer.
 * It will also provide proxy url for requested content url.
 */
public class HttpServerHandler extends HttpServer {

    /** Instance of the current class to have singleton instance. */
    public static HttpServerHandler instance;

    /** The server object. */
    private HttpServer server = this;

    /**
     * Instantiates a new http server handler.
     */
    public HttpServerHandler() {
        super(0);
    }

    /**
     * Return singleton instance of this class.
     *
     * @return the singleton instance of class
     */
    public static HttpServerHandler getInstance() {
        if (null == instance) {
            instance = new HttpServerHandler();
        }
        return instance;
    }

    /**
     * Configure cookie using {@link CookieHandler#setDefault(CookieHandler cHandler)}
     */
    private void configureCookies() {
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        Logger.debugWithDetail("freeway HTTPServerHandler", "",
                "setDefault cookie.");
    }

    /**
     * Rewrite url.
     *
     * @param originalUrl the original url
     * @return the string
     */
    public String rewriteUrl(String originalUrl) {
        final PlaybackUrlHandler pUrlHandler = PlaybackUrlHandler.getInstance();
        final String domain = pUrlHandler.getDomain(originalUrl);
        final String resultUrl = pUrlHandler.getPlaybackUrl(originalUrl, domain, false);
        return resultUrl;
    }

    /**
     * Start http server.
     */
    public void startServer() {
        try {
            if (ServerStateHolder.state != ServerState.SYN_LOCAL_SERVER_STARTED) {
                configureCookies();
                server.start(5000, false);
                ServerStateHolder.state = ServerState.SYN_LOCAL_SERVER_STARTED;
            }
        } catch (IOException e) {
            Logger.debugWithDetail("freeway HTTPServerHandler", "",
                    "Couldn't start server:" + e);
        }
        int configuredPort = server.getListeningPort();
        PlaybackUrlHandler.getInstance().setServerPort(configuredPort);
        Logger.debugWithDetail("freeway HTTPServerHandler", "", "Server started at port [" + configuredPort + "]");
    }

    /**
     * Stop server.
     */
    public void stopServer() {
        server.stop();
        ServerStateHolder.state = ServerState.SYN_LOCAL_SERVER_STOPPED;
        Logger.debugWithDetail("freeway HTTPServerHandler", "", "Server stopped");
    }
}
