/*
 * Turns response body bytes, given with their count, into a ResponseObject.
 */
package com.meltario.freewaysdk.android;

import java.io.InputStream;

public interface ResponseParser {
    public ResponseObject parse(InputStream is, int contentLength);
}
