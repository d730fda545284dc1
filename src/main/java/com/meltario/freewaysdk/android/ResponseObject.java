/*
 * Parsed response body from a ResponseParser, with contentLength, the number of body bytes
 * SocketHttpExecutor handed to the parser.
 */
package com.meltario.freewaysdk.android;

public class ResponseObject {
    public final Object data;
    public final int contentLength;

    public ResponseObject(Object data, int contentLength) {
        this.data = data;
        this.contentLength = contentLength;
    }

    @Override
    public java.lang.String toString() {
        return "ResponseObject: ContentLength=" + contentLength + ", Data=" + data;
    }
}
