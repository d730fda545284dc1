/*
 * An HTTP request type whose header hook adds nothing, so subclasses can call super.addHeaders and
 * then add only their own headers; its two constructors forward everything to HttpRequest.
 */
package com.meltario.freewaysdk.android;

import java.util.List;

class BaseHeaderInterceptor extends HttpRequest {

    public BaseHeaderInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                                 List requestParams, ResponseParser responseParser) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser);
    }

    public BaseHeaderInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                                 List requestParams, ResponseParser responseParser,
                                 boolean retryEnabled) {
        // The retry-enabled form passes a fixed false before retryEnabled, so callers of this
        // constructor cannot set that HttpRequest argument.
        super(httpMethod, url, resultDispatcher, requestParams, responseParser, false,
                retryEnabled);
    }

    /**
     * Left empty on purpose: a subclass that skips the super call loses no headers.
     */
    @Override
    protected void addHeaders(Object httpUriRequest) {
    }

}
