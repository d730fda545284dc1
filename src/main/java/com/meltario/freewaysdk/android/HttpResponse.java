/*
 * Holds one reply of the local server and writes it to the client as HTTP/1.1. The caller sets
 * keep-alive and the HEAD flag, then calls send. send builds the status line and headers as
 * ISO-8859-1 text and hands the body to sendBody. The body stream is closed after send whether or
 * not writing succeeded. Header lookups go through lowerCaseHeaders, so they ignore letter case.
 */
package com.meltario.freewaysdk.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A response of the local server: status, mime type, headers and a body stream.
 * A body of known length is sent with Content-Length, one of unknown length (-1) chunked.
 */
public class HttpResponse {
    private final HttpStatus status;
    private final String mimeType;
    private final InputStream data;
    private final long contentLength;

    /** Headers as given; HeaderMap keeps lowerCaseHeaders in step. */
    private final Map<String, String> header = new HeaderMap(this);
    final Map<String, String> lowerCaseHeaders = new HashMap<>();
    private final List<String> cookieHeaders = new ArrayList<>();

    private boolean keepAlive = true;
    private boolean headRequest;

    public HttpResponse(HttpStatus status, String mimeType, InputStream data, long contentLength) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        // A null body forces length 0, so send writes Content-Length: 0 instead of chunked framing
        // even when -1 was given.
        this.contentLength = data == null ? 0 : contentLength;
    }

    /** A response whose body is the given text in UTF-8. */
    public static HttpResponse newFixedLengthResponse(HttpStatus status, String mimeType, String text) {
        // Null text gives an empty body; the length counts UTF-8 bytes, not characters, so "é"
        // gives 2.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return new HttpResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void addHeader(String name, String value) {
        header.put(name, value);
    }

    public String getHeader(String name) {
        return lowerCaseHeaders.get(name.toLowerCase());
    }

    public void addCookieHeader(String cookieHeader) {
        cookieHeaders.add(cookieHeader);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /** A response to HEAD sends its headers only. */
    public void setHeadRequest(boolean headRequest) {
        this.headRequest = headRequest;
    }

    /**
     * Writes the status line, the headers and the body to the client, then closes the body stream.
     */
    public void send(OutputStream outputStream) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status.getDescription()).append("\r\n");
        // A Content-Type header the caller added, in any letter case, takes precedence over
        // mimeType, so the type is not sent twice.
        if (mimeType != null && getHeader("content-type") == null) {
            head.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        for (Map.Entry<String, String> entry : header.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        for (String cookieHeader : cookieHeaders) {
            head.append("Set-Cookie: ").append(cookieHeader).append("\r\n");
        }
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        // Any negative length, not only -1, selects chunked framing.
        boolean chunked = contentLength < 0;
        if (chunked) {
            head.append("Transfer-Encoding: chunked\r\n");
        } else {
            head.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        head.append("\r\n");
        outputStream.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        try {
            // For HEAD only the head is written, still carrying the Content-Length or chunked
            // header that a GET would carry.
            if (!headRequest && data != null) {
                sendBody(outputStream, chunked);
            }
        } finally {
            HashUtils.closeQuietly(data);
        }
        outputStream.flush();
    }

    private void sendBody(OutputStream outputStream, boolean chunked) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long remaining = contentLength;
        while (chunked || remaining > 0) {
            // In fixed mode each read is capped at the bytes still owed, so nothing past
            // Content-Length is sent: for 20000 bytes the reads ask for 16384, then 3616.
            int read = data.read(buffer, 0, chunked ? buffer.length : (int) Math.min(buffer.length, remaining));
            // A read of 0 or -1 ends the copy; in chunked mode it is the only way out of the loop.
            if (read <= 0) {
                break;
            }
            if (chunked) {
                // Each chunk is its size in hex, CRLF, the bytes, then CRLF: a full buffer starts
                // with "4000".
                outputStream.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                outputStream.write(buffer, 0, read);
                outputStream.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                outputStream.write(buffer, 0, read);
                remaining -= read;
            }
        }
        if (chunked) {
            // The zero-size chunk with an empty trailer tells the client the body is complete.
            outputStream.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else if (remaining > 0) {
            // the client waits for bytes that will not come: end the connection
            throw new IOException("body ended " + remaining + " bytes short");
        }
    }
}
