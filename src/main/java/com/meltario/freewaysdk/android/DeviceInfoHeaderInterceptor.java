/*
 * Adds device headers to each request: the platform name in upper case, a User-Agent built from
 * the Android release, the device metadata given at construction and, when present, the custom
 * attribute. It does not call the base hook, so its header set is only the one built here. Each
 * metadata value is logged at debug level before being added.
 */
package com.meltario.freewaysdk.android;

import android.os.Build;
import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

final class DeviceInfoHeaderInterceptor extends BaseHeaderInterceptor {

    final String deviceMetadata;
    final String customAttribute;

    DeviceInfoHeaderInterceptor(HttpMethod httpMethod, String url, ResultDispatcher resultDispatcher,
                                List requestParams, ResponseParser responseParser, String deviceMetadata,
                                String customAttribute) {
        super(httpMethod, url, resultDispatcher, requestParams, responseParser);
        this.deviceMetadata = deviceMetadata;
        this.customAttribute = customAttribute;
    }

    @Override
    protected void addHeaders(Object httpUriRequest) {
        RawHttpRequest httpUriRequest1 = (RawHttpRequest)httpUriRequest;
        // Upper-casing with Locale.ENGLISH gives "ANDROID" on any device locale.
        httpUriRequest1.addHeader(new BasicNameValuePair("platform", "Android".toUpperCase(Locale.ENGLISH)));
        // For a device on release 14 the header value is "Android 14".
        httpUriRequest1.addHeader(new BasicNameValuePair("User-Agent", "Android " + Build.VERSION.RELEASE));
        String textContent = "";
        String deviceMetadataMaskedLog = String.format(Utils.getFormat(textContent), deviceMetadata);
        Logger.debugWithDetail(FreewayApi.logTag, textContent, "getNetworkInfo=> " + deviceMetadataMaskedLog);
        // Unlike the custom attribute, the metadata header is added even when deviceMetadata is
        // empty.
        httpUriRequest1.addHeader(new BasicNameValuePair("device-metadata", deviceMetadata));

        // Same rule as CustomAttributeInterceptor: no header for a null or empty attribute.
        if (!TextUtils.isEmpty(customAttribute)) {
            String customAttributeMaskedLog = String.format(Utils.getFormat(textContent), customAttribute);
            Logger.debugWithDetail(FreewayApi.logTag, textContent,
                    "getNetworkInfo=> " + customAttributeMaskedLog);
            httpUriRequest1.addHeader(new BasicNameValuePair("custom-attribute", customAttribute));
        }

    }

}
