/*
 * Adds a custom-attribute header to each request when an attribute value was given, after the
 * empty base headers. The value is set once at construction and logged at debug level before it is
 * added.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class CustomAttributeInterceptor extends BaseHeaderInterceptor {

    final String customAttribute;

    CustomAttributeInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                               List requestParams, ResponseParser responseParser,
                               String customAttribute) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser);
        this.customAttribute = customAttribute;
    }

    @Override
    protected void addHeaders(Object httpUriRequest) {
        // The base adds nothing, but the call keeps this class correct if base headers are added
        // later.
        super.addHeaders(httpUriRequest);
        RawHttpRequest httpUriRequest1 = (RawHttpRequest)httpUriRequest;

        String textContent = "";
        // A null or empty attribute adds no header at all, rather than an empty one.
        if (!TextUtils.isEmpty(customAttribute)) {
            String customAttributeMaskedLog = String.format(Utils.getFormat(textContent), customAttribute);
            Logger.debugWithDetail(FreewayApi.logTag, textContent, textContent + customAttributeMaskedLog);
            httpUriRequest1.addHeader(new BasicNameValuePair("custom-attribute", customAttribute));
        }
    }

}
