/*
 * Adds just the upper-cased platform header to each request, with no other device details.
 */
package com.meltario.freewaysdk.android;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

final class PlatformHeaderInterceptor extends BaseHeaderInterceptor {

    PlatformHeaderInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                              List requestParams, ResponseParser responseParser) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser);
    }

    @Override
    protected void addHeaders(Object httpUriRequest) {
        // Skips the base hook; as the base adds nothing, the headers sent are the same either way.
        RawHttpRequest httpUriRequest1 = (RawHttpRequest)httpUriRequest;
        httpUriRequest1.addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
    }

}
