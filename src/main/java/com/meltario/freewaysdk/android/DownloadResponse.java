package com.meltario.freewaysdk.android;

import java.io.InputStream;
import java.util.Map;

/**
 * This class will handle response data and response headers in callback method
 */
public interface DownloadResponse {
    /**
     * Response header callback method
     * @param headerFields the response header fields
     * @param responseCode the response code
     */
    void onResponseHeaders(Map headerFields, int responseCode);

    /**
     * Response data callback method.
     * @param data the response content stream
     * @param contentLength the response content length. It may be -1 as per {@link java.net.HttpURLConnection} methods
     * @param contentEncoding the content encoding
     * @param transferEncoding the transfer encoding
     * @param contentType the content type
     */
    void onResponseData(InputStream data, int contentLength, String contentEncoding, String transferEncoding, String contentType);
}
