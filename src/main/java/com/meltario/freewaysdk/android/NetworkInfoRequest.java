/*
 * Request used by setNetworkInfoWithEligibility. On top of BaseHeaderInterceptor it adds platform,
 * User-Agent and device-metadata headers, plus a custom-attribute header when one is given.
 */
package com.meltario.freewaysdk.android;

import android.os.Build;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

final class NetworkInfoRequest extends BaseHeaderInterceptor {
    final String deviceMetadata;
    final String customAttributes;

    NetworkInfoRequest(HttpMethod method, String url, ResultDispatcher callback, List params, ResponseParser parser, String deviceMetadata, String customAttributes) {
        super(method, url, callback, params, parser);
        this.deviceMetadata = deviceMetadata;
        this.customAttributes = customAttributes;
    }

    @Override
    protected void addHeaders(Object request) {
        RawHttpRequest rawRequest = (RawHttpRequest) request;
        // Upper-casing with Locale.ENGLISH always yields ANDROID; a Turkish default locale would
        // otherwise turn the i into a dotted capital.
        rawRequest.addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
        // The User-Agent is built from the OS release string, for example "Android 10".
        rawRequest.addHeader(new BasicNameValuePair("User-Agent", "Android " + Build.VERSION.RELEASE));
        String metadataMessage = String.format(Utils.decodeString(""), deviceMetadata);
        Logger.debugWithDetail(FreewayApi.logTag, "", "setNetworkInfo=> " + metadataMessage);
        rawRequest.addHeader(new BasicNameValuePair("device-metadata", deviceMetadata));
        // Null or empty attributes skip the header entirely rather than sending an empty value;
        // device-metadata has no such check.
        if (!TextUtils.isEmpty(customAttributes)) {
            String attributesMessage = String.format(Utils.decodeString(""), customAttributes);
            Logger.debugWithDetail(FreewayApi.logTag, "", "setNetworkInfo=> " + attributesMessage);
            rawRequest.addHeader(new BasicNameValuePair("custom-attribute", customAttributes));
        }
    }
}
