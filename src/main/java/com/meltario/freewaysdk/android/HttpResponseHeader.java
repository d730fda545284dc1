/*
 * Holds the result of SocketHttpExecutor.parseResponse: the status line and code, header
 * name/value pairs, and headerLength. headerLength is the byte count of the head, including its
 * closing blank line, and therefore the offset where the body starts.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class HttpResponseHeader {
    String statusLine;
    final List headers = new ArrayList();
    int statusCode;
    int headerLength;

    HttpResponseHeader() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Logged as, for example, "19 200 HTTP/1.0 200 OK", followed by one "name:value" line per
        // header.
        sb.append(this.headerLength).append(' ');
        sb.append(this.statusCode).append(' ');
        sb.append(this.statusLine);
        for (BasicNameValuePair header : (List<BasicNameValuePair>) headers) {
            sb.append('\n').append(header.getName()).append(':').append(header.getValue());
        }
        return sb.toString();
    }
}
