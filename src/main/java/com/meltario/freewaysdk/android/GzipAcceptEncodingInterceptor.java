/*
 * Asks the server for gzip-compressed responses by adding an Accept-Encoding header to each
 * request after the empty base headers. It is the only interceptor that passes a retry flag
 * through to HttpRequest.
 */
package com.meltario.freewaysdk.android;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class GzipAcceptEncodingInterceptor extends BaseHeaderInterceptor {

    GzipAcceptEncodingInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                                  List requestParams, ResponseParser responseParser,
                                  boolean retryEnabled) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser,
                retryEnabled);
    }

    @Override
    protected void addHeaders(Object httpUriRequest) {
        // Keeps any base headers, none today, ahead of this one.
        super.addHeaders(httpUriRequest);
        RawHttpRequest httpUriRequest1 = (RawHttpRequest)httpUriRequest;

        String textContent = "";
        // Logged before the header is added, so the log shows it even if addHeader fails.
        Logger.debugWithDetail(FreewayApi.logTag, textContent, "Accept-Encoding : gzip");
        httpUriRequest1.addHeader(new BasicNameValuePair("Accept-Encoding", "gzip"));
    }

}
