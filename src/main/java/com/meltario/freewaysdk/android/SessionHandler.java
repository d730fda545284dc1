package com.meltario.freewaysdk.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One client connection of the local server: reads each request (method, URI, headers with
 * lower-case names, body), routes it through the server's handler and writes the response.
 * The end of the client's stream, or a request that asks to close, ends the client loop.
 */
public class SessionHandler implements ClientSession {

    /** Message of the exception that ends the client loop without being logged as an error. */
    static final String SHUTDOWN_MESSAGE = "NanoHttpd Shutdown";

    private final HttpServer server;
    private final TempFileManager tempFileManager;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final InetAddress remoteAddress;

    private String method;
    private String uri;
    private Map<String, String> headers;
    private byte[] body;

    /** The download answering the current request, so that closing the session can stop it. */
    private volatile ResponseDataHandler response;

    public SessionHandler(HttpServer server, TempFileManager tempFileManager, InputStream inputStream,
                          OutputStream outputStream, InetAddress remoteAddress) {
        this.server = server;
        this.tempFileManager = tempFileManager;
        // Buffered so that readLine's byte-by-byte reads do not each go to the socket.
        this.inputStream = new BufferedInputStream(inputStream);
        this.outputStream = outputStream;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Reads one request and answers it.
     *
     * @throws SocketException with {@link #SHUTDOWN_MESSAGE} when the connection is to end
     */
    public void handleRequest() throws IOException {
        try {
            String requestLine;
            try {
                requestLine = readLine();
                // Blank lines before the request line are skipped.
                while (requestLine != null && requestLine.isEmpty()) {
                    requestLine = readLine();
                }
            } catch (SocketException e) {
                // closed while waiting for the next request (the server stops): the connection ends
                throw new SocketException(SHUTDOWN_MESSAGE);
            }
            if (requestLine == null) {
                throw new SocketException(SHUTDOWN_MESSAGE);
            }
            // The line is split on single spaces. Method and target are required; the version is
            // optional.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                throw new ResponseException(HttpStatus.BAD_REQUEST, "Bad request line: " + requestLine);
            }
            // The method is upper-cased, so "head" is treated as HEAD.
            method = parts[0].toUpperCase(Locale.US);
            uri = parts[1];
            headers = new HashMap<>();
            String line;
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // Lines without a colon, or starting with one, are ignored. A repeated name keeps
                // its last value.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            // The stream ended inside the headers, so there is no request to answer.
            if (line == null) {
                throw new SocketException(SHUTDOWN_MESSAGE);
            }
            body = readBody();

            String connection = headers.get("connection");
            boolean http10 = parts.length > 2 && "HTTP/1.0".equalsIgnoreCase(parts[2]);
            // HTTP/1.0 stays open only on "keep-alive"; other versions close only on "close". A
            // request line without a version counts as the latter.
            boolean keepAlive = http10 ? "keep-alive".equalsIgnoreCase(connection) : !"close".equalsIgnoreCase(connection);

            HttpResponse httpResponse = server.handler.route(this);
            if (httpResponse == null) {
                // A null route result is answered with 500.
                httpResponse = HttpResponse.newFixedLengthResponse(HttpStatus.INTERNAL_ERROR, "text/plain", "No response");
            }
            httpResponse.setKeepAlive(keepAlive);
            httpResponse.setHeadRequest("HEAD".equals(method));
            httpResponse.send(outputStream);
            // The close is signalled only after the response has been fully written.
            if (!keepAlive) {
                throw new SocketException(SHUTDOWN_MESSAGE);
            }
        } catch (ResponseException e) {
            HttpResponse httpResponse = HttpResponse.newFixedLengthResponse(e.getStatus(), "text/plain", e.getMessage());
            // After a malformed request, where the next request starts in the stream is unknown,
            // so the connection is closed.
            httpResponse.setKeepAlive(false);
            httpResponse.send(outputStream);
            throw new SocketException(SHUTDOWN_MESSAGE);
        } finally {
            // This request's temp files are cleared on every exit, including errors.
            tempFileManager.clear();
        }
    }

    /** Reads a line ended by LF (a CR before it is dropped); null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // A last line without LF is still returned; only an empty read at the end of the stream
        // gives null.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so every byte of the line is kept.
        String text = line.toString(StandardCharsets.ISO_8859_1.name());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private byte[] readBody() throws IOException, ResponseException {
        // Chunked request bodies are refused with 400.
        if (headers.containsKey("transfer-encoding")) {
            throw new ResponseException(HttpStatus.BAD_REQUEST, "Request bodies need a Content-Length");
        }
        String lengthHeader = headers.get("content-length");
        int length;
        try {
            // No Content-Length means no body, and a negative value reads nothing.
            length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader);
        } catch (NumberFormatException e) {
            throw new ResponseException(HttpStatus.BAD_REQUEST, "Bad Content-Length: " + lengthHeader, e);
        }
        byte[] bytes = new byte[Math.max(length, 0)];
        int read = 0;
        while (read < bytes.length) {
            int count = inputStream.read(bytes, read, bytes.length - read);
            // A body shorter than Content-Length throws EOFException, which is not answered with a
            // 400.
            if (count == -1) {
                throw new EOFException("request body ended early");
            }
            read += count;
        }
        return bytes;
    }

    public String getMethod() {
        return method;
    }

    /** The request target as sent: path and query. */
    public String getUri() {
        return uri;
    }

    /** Request headers, names in lower case. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public ResponseDataHandler getResponse() {
        return response;
    }

    @Override
    public void onResponse(ResponseDataHandler responseDataHandler) {
        // Each call replaces the previous download. The field is volatile, so a thread closing the
        // session sees the latest one.
        this.response = responseDataHandler;
    }
}
