package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.http.server.PlaybackUrlHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.Map;

/**
 * This class will provide singleton instance of HttpServer.
 * It will also provide proxy url for requested content url.
 */
public class HttpServerHandler extends HttpServer {

    /** Instance of the current class to have singleton instance. */
    public static HttpServerHandler instance;

    /**
     * Instantiates a new http server handler.
     */
    public HttpServerHandler() {
        // Port 0 is passed here; startServer reads the real port back with getListeningPort and
        // hands it to PlaybackUrlHandler.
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
        // Installs a process-wide default, so every HttpURLConnection in the process keeps cookies
        // from responses and sends them on later requests to the same server.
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
        return pUrlHandler.getPlaybackUrl(originalUrl, domain, false);
    }

    /**
     * Answer a request of the local server: the local url is mapped back to the original one,
     * which the downloader fetches; the answer carries the upstream status, headers and body
     * (playlists and VAST documents rewritten). When the upstream cannot be reached the
     * downloader gives 500 with the error message as the body.
     *
     * @param session the client session that read the request
     * @return the response
     */
    @Override
    public HttpResponse serve(ClientSession session) {
        SessionHandler request = (SessionHandler) session;
        // The local uri is mapped back to the upstream url; null means the uri is unknown and the
        // answer is 404 without contacting the upstream.
        String originalUrl = PlaybackUrlHandler.getInstance().getOriginalUrl(request.getUri());
        Logger.debugWithDetail("freeway HTTPServerHandler", "", "serve " + request.getMethod() + " " + request.getUri() + " => " + originalUrl);
        if (originalUrl == null) {
            return HttpResponse.newFixedLengthResponse(HttpStatus.NOT_FOUND, "text/plain", "No content url for " + request.getUri());
        }
        ResponseDataHandler download = new ResponseDataHandler();
        byte[] body = request.getBody();
        // true makes the downloader set Host to the upstream host; getBody must not return null,
        // as its length is read.
        download.requestDownload(originalUrl, true, request.getMethod(), request.getHeaders(), body, body.length);
        session.onResponse(download);
        // Polls every 10 ms until the download thread sets completed; there is no limit here
        // beyond the downloader's connect and read timeouts.
        while (!download.isCompleted()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up still sees it.
                Thread.currentThread().interrupt();
                return HttpResponse.newFixedLengthResponse(HttpStatus.INTERNAL_ERROR, "text/plain", "Interrupted");
            }
        }

        InputStream content;
        long length;
        // The processed bytes, possibly rewritten, are preferred; otherwise the raw stream goes
        // out with the recorded length, which can be -1.
        if (download.isBodyProcessed() && download.getBody() != null) {
            content = new ByteArrayInputStream(download.getBody());
            length = download.getBody().length;
        } else {
            content = download.getResponseStream();
            length = download.getContentLength();
        }
        HttpResponse response = new HttpResponse(HttpStatus.valueOf(download.getResponseCode()),
                download.getContentType(), content, length);
        Map<String, List<String>> headers = download.getHeaders();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            List<String> values = header.getValue();
            if (name == null || values == null || values.isEmpty()) {
                // HttpURLConnection lists the status line under a null key.
                continue; // the status line
            }
            String lowerName = name.toLowerCase();
            // The local server sets these for the body it sends; content-encoding is dropped only
            // for gzip because only gzip is unpacked before sending.
            if (lowerName.equals("content-length") || lowerName.equals("transfer-encoding")
                    || lowerName.equals("connection") || lowerName.equals("keep-alive")
                    || (lowerName.equals("content-encoding") && "gzip".equalsIgnoreCase(values.get(0)))) {
                continue; // set by the local server for the body it sends
            }
            // Each Set-Cookie goes out as its own header, since cookie values can contain commas
            // and cannot be folded.
            if (lowerName.equals("set-cookie")) {
                for (String value : values) {
                    response.addCookieHeader(value);
                }
            } else {
                // Other repeated headers are folded into one comma-separated value.
                response.addHeader(name, String.join(", ", values));
            }
        }
        return response;
    }

    /**
     * Start http server.
     */
    public void startServer() {
        try {
            // A second start is skipped through the shared state, but the port is still read and
            // published below.
            if (ServerStateHolder.state != ServerState.SYN_LOCAL_SERVER_STARTED) {
                configureCookies();
                start(5000, false);
                ServerStateHolder.state = ServerState.SYN_LOCAL_SERVER_STARTED;
            }
        } catch (IOException e) {
            Logger.debugWithDetail("freeway HTTPServerHandler", "",
                    "Couldn't start server:" + e);
        }
        int configuredPort = getListeningPort();
        PlaybackUrlHandler.getInstance().setServerPort(configuredPort);
        Logger.debugWithDetail("freeway HTTPServerHandler", "", "Server started at port [" + configuredPort + "]");
    }

    /**
     * Stop server.
     */
    public void stopServer() {
        stop();
        // The state is reset so a later startServer starts the server again.
        ServerStateHolder.state = ServerState.SYN_LOCAL_SERVER_STOPPED;
        Logger.debugWithDetail("freeway HTTPServerHandler", "", "Server stopped");
    }
}
