/*
 * Wraps a connected socket to write a request and read the reply. Each stream it opens goes into
 * closeables, so close can release them before closing the socket. readResponse reads until the
 * peer ends the stream, while readResponseHead stops at the end of a reply's head.
 */
package com.meltario.freewaysdk.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SocketConnection {
    private final byte[] buffer;
    private final List closeables = new ArrayList();
    private final Socket socket;

    public SocketConnection(Socket socket) {
        this.buffer = new byte[1024];
        this.socket = socket;
    }

    final void sendRequest(String request) throws IOException {
        OutputStream outputStream = this.socket.getOutputStream();
        closeables.add(outputStream);
        // The bytes come from the platform default charset.
        outputStream.write(request.getBytes());
        outputStream.flush();
    }

    final byte[] readResponse() throws IOException {

        InputStream in = new BufferedInputStream(socket.getInputStream());
        closeables.add(in);
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            int count;
            // Reads until end of stream, so the reply must end with the server closing the
            // connection, as this HTTP/1.0 exchange expects.
            while ((count = in.read(buffer)) != -1) {
                byteOut.write(buffer, 0, count);
            }
            return byteOut.toByteArray();
        } catch (IOException e) {
            FileLogger.logThrowable(e);
        } finally {
            HashUtils.closeQuietly(byteOut);
        }
        return null;
    }

    /**
     * Reads up to the blank line that ends a response's head; the connection stays open for what follows it.
     */
    final byte[] readResponseHead() throws IOException {
        // Reads one byte at a time with no buffering, so no byte past the blank line is consumed
        // and a TLS handshake can follow on the same socket.
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
            head.write(b);
        }
        return head.toByteArray();
    }

    /**
     * Closes the tracked streams quietly first, then the socket, whose close can still throw.
     */
    public void close() throws IOException {
        Iterator it = closeables.iterator();
        while (it.hasNext()) {
            HashUtils.closeQuietly((Closeable) it.next());
        }
        if (this.socket != null) {
            this.socket.close();
        }
    }
}
