/*
 * Adds a Via header naming a fixed proxy host, but only when the stored preference for adding it
 * is on. The preference is read on each request, so changing it affects later requests without
 * rebuilding the interceptor.
 */
package com.meltario.freewaysdk.android;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class ViaHeaderInterceptor extends BaseHeaderInterceptor {

    ViaHeaderInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                         List requestParams, ResponseParser responseParser) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser);
    }

    @Override
    protected void addHeaders(Object httpUriRequest) {
        super.addHeaders(httpUriRequest);
        RawHttpRequest httpUriRequest1 = (RawHttpRequest)httpUriRequest;
        // When the preference is off no Via header is added and nothing is logged.
        if (FreewayApi.preferences.getBoolean(PreferenceKey.ADD_VIA_HEADER)) {
            String textContent0 = "";
            Logger.debug(FreewayApi.logTag, textContent0);
            httpUriRequest1.addHeader(new BasicNameValuePair("Via", "proxy.carrier-network.example"));
        }
    }

}
