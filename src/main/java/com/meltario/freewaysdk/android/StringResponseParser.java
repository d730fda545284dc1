/*
 * Reads the whole body as text in the platform default charset and joins lines with their
 * terminators dropped, so "a\nb" becomes "ab". The contentLength passes through unchanged.
 */
package com.meltario.freewaysdk.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringResponseParser implements ResponseParser {

    @Override
    public ResponseObject parse(InputStream stream, int contentLength) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures become an unchecked FreewayException with PARSE_FAILED; the finally
            // block closes the reader, and with it the stream, in either case.
            throw new FreewayException(FreewayExceptionType.PARSE_FAILED, "Error parsing string.", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String resp = sb.toString();
        return new ResponseObject(resp, contentLength);
    }
}
