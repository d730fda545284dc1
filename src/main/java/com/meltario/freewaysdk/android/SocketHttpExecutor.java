/*
 * Sends an HttpRequest over a raw socket. execute builds the request text with RawHttpRequest and
 * opens a socket through openSocket: direct plain or TLS, optionally protected through VpnService,
 * or tunnelled through a proxy by connectTunnel. It writes the request, reads the whole reply
 * until the server closes the connection, and then closes it. parseResponse splits the head from
 * the body, the request's ResponseParser turns the body into data, and the status code chooses
 * between SUCCESS and a FAIL marked NO_2XX. Exceptions propagate to RequestExecutor, which
 * retries.
 */
package com.meltario.freewaysdk.android;

import android.net.VpnService;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class SocketHttpExecutor extends HttpExecutor {

    /**
     * Static and read by openSocket; while it is null, protected requests go out on an unprotected
     * socket and this is only logged.
     */
    private static VpnService vpnService;

    @Override
    public void init() {
    }

    @Override
    public ApiResponse execute(HttpRequest request) throws IOException, URISyntaxException {
        URI uri = new URI(request.getUrl());
        String hostHeader = uri.getHost();
        RawHttpRequest rawhttpRequest = new RawHttpRequest(
                request.getMethod(),
                request.getUrl(),
                hostHeader,
                request.getParams(),
                request.getBody(),
                request.getContentType());
        // Called after the default headers exist, so a header the subclass adds under the same
        // name replaces the default through addHeader.
        request.addHeaders(rawhttpRequest);
        // For a POST with no body or parameters, the text is the request line, then Host,
        // Content-Length: 0 and Content-Type lines, then a blank line.
        String urlRequest = rawhttpRequest.buildRequestLine()
                + rawhttpRequest.buildHeaders()
                + CRLF
                + rawhttpRequest.getBody();

        FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(), urlRequest);
        FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(), request.getParams() + "");

        SocketConnection connection = null;
        byte[] responseBytes;
        try {
            Socket socket = openSocket(uri, request);
            connection = new SocketConnection(socket);
            // An SSLSocket checks no host name itself: the platform's verifier checks the certificate against the URL's host.
            if (socket instanceof SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(hostHeader, ((SSLSocket) socket).getSession())) {
                throw new SSLPeerUnverifiedException("Host name not verified: " + hostHeader);
            }
            connection.sendRequest(urlRequest);
            responseBytes = connection.readResponse();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        HttpResponseHeader httpResponseHeader = parseResponse(responseBytes);
        FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(), httpResponseHeader.toString());

        ResponseParser parser = request.getResponseParser();
        // A missing parser throws undeclared; RequestExecutor catches it like any other exception
        // and retries.
        if (parser == null) {
            throw sneakyThrow(new Exception("Null web response reader"));
        }

        ResponseReader reader = new ResponseReader(parser);
        // The body starts at headerLength. A 500-byte reply with a 120-byte head gives the parser
        // bytes 120 to 499 with contentLength 380, and an empty body leaves data null.
        int remaining = httpResponseHeader.headerLength;
        int contentLength = responseBytes.length - remaining;
        ResponseObject data = null;
        if (contentLength > 0) {
            data = reader.parse(new ByteArrayInputStream(responseBytes, remaining, contentLength), contentLength);
        }
        // Integer division selects 200 to 299: 204 is SUCCESS and 304 is FAIL with NO_2XX, and the
        // parsed body is returned in both cases.
        if (httpResponseHeader.statusCode / 100 == 2) {
            return new ApiResponse(ResultStatus.SUCCESS, httpResponseHeader.statusCode, data, null);
        } else {
            return new ApiResponse(ResultStatus.FAIL, httpResponseHeader.statusCode, data, ErrorType.NO_2XX);
        }
    }

    protected final int resolvePort(URI uri) throws MalformedURLException {
        int port = uri.getPort();
        if (port < 0) {
            port = uri.toURL().getDefaultPort();
        }
        return port;
    }

    /**
     * Sends "CONNECT h:443 HTTP/1.1" with a matching Host through the connected proxy socket,
     * reads only the reply head and logs it. It then layers TLS over the same socket for the
     * target host, whatever the URI scheme is.
     */
    protected final Socket connectTunnel(Socket socket, String host, int port) throws IOException {
        Socket secureSocket = null;
        SocketConnection connection = new SocketConnection(socket);
        String path = host + ':' + port;
        StringBuilder connectionChallenge = new StringBuilder();
        connectionChallenge
                .append("CONNECT ")
                .append(path)
                .append(" HTTP/1.1")
                .append(CRLF)
                .append("Host: ")
                .append(path)
                .append(CRLF)
                .append(CRLF);
        connection.sendRequest(connectionChallenge.toString());
        byte[] response = connection.readResponseHead();
        if (response == null) {
            connection.close();
            return null;
        }
        FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(), new String(response));
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        // autoClose true makes closing the TLS socket close the proxy socket too. The
        // SocketConnection is left open on success, because closing it would close that socket.
        secureSocket = factory.createSocket(socket, host, port, true);
        return secureSocket;
    }


    protected Socket openSocket(URI uri, HttpRequest request) throws IOException {
        Socket socket = null;
        String host;
        int port;

        // With a proxy, the socket connects to the proxy and is tunnelled; VpnService protection
        // applies only on the direct path.
        if (request.hasProxy()) {
            ProxyConfig proxy = request.getProxy();
            host = proxy.getHost();
            port = proxy.getPort();
            socket = new Socket(host, port);
            socket = connectTunnel(socket, uri.getHost(), resolvePort(uri));
            if (socket == null) {
                throw new IOException("Unable to open socket");
            }
        } else {
            // Both direct sockets start unconnected, so protect can be applied before connect.
            if (Scheme.HTTPS.name().equalsIgnoreCase(uri.getScheme())) {
                socket = SSLSocketFactory.getSocketFactory().createSocket();
                socket.setKeepAlive(false);
            } else {
                socket = SocketChannel.open().socket();
            }
            if (request.isSocketProtected()) {

                if (vpnService == null) {
                    FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(),
                            "EduVpnService not instantiated.");
                    FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(),
                            "URI: " + uri + " UN-PROTECTED SOCKET");
                } else {
                    if (!vpnService.protect(socket)) {
                        throw new IllegalStateException("Cannot protect the apis Socket");
                    }
                    FileLogger.logVerbose(SocketHttpExecutor.class.getSimpleName(),
                            "URI: " + uri + " PROTECTED SOCKET");
                }

            }
            host = uri.getHost();
            port = resolvePort(uri);
            socket.connect(new InetSocketAddress(host, port));
        }
        return socket;
    }

    private HttpResponseHeader parseResponse(byte[] bytes) throws IOException {
        // Scans for the first CR LF CR LF; headerEnd becomes the index just past it. For "HTTP/1.0
        // 200 OK\r\n\r\nhi" the CR is at 15, so headerEnd is 19 and the body is "hi". If the
        // sequence is missing, headerEnd is reset to 0 and the reply is rejected.
        int headerEnd = 0;
        while (true) {
            if (headerEnd >= bytes.length) {
                headerEnd = 0;
                break;
            } else if (bytes[headerEnd] == HTTP.CR && bytes[headerEnd + 2] == HTTP.CR
                    && bytes[headerEnd + 1] == HTTP.LF && bytes[headerEnd + 3] == HTTP.LF) {
                headerEnd += 4;
                break;
            } else {
                headerEnd++;
            }
        }
        if (headerEnd == 0) {
            throw new IOException("Invalid http header received.");
        }
        HttpResponseHeader header = new HttpResponseHeader();
        header.headerLength = headerEnd;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes, 0, headerEnd);
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // The first line containing a space becomes the status line, and its second word
            // becomes the code, for example 200 from "HTTP/1.0 200 OK". A non-numeric word throws
            // NumberFormatException.
            if (TextUtils.isEmpty(header.statusLine) && line.contains(" ")) {
                header.statusLine = line;
                header.statusCode = Integer.parseInt(line.split(" ")[1]);
            } else if (line.contains(":")) {
                // Splits at the first colon only, so "Date: a:b" keeps " a:b" as its value,
                // including the leading space.
                String[] strings = line.split(":", 2);
                header.headers.add(new BasicNameValuePair(strings[0], strings[1]));
            }
        }
        HashUtils.closeQuietly(reader);
        HashUtils.closeQuietly(streamReader);
        HashUtils.closeQuietly(inputStream);
        return header;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and for either one nothing is appended, not even
     * left or right.
     */
    public static void appendIfPresent(StringBuilder sb, String left, String value, String right) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(left).append(value).append(right);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
