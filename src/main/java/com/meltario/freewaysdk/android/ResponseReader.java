package com.meltario.freewaysdk.android;

import java.io.InputStream;

/**
 * Reads the body of the response from a web request. Parses it to get the actual object to be
 * returned.
 * For eg. a string, JSON Object, Media etc.
 */
public class ResponseReader {

    private final ResponseParser parser;

    public ResponseReader(ResponseParser parser) {
        this.parser = parser;
    }

    public ResponseObject parse(InputStream is, int contentLength) {
        return parser.parse(is, contentLength);
    }
}
