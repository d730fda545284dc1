/*
 * Holds the static endpoint settings for the SDK: URL scheme, auth URL, SDK path and the API host.
 * The host comes from an override set with setHostOverride when it is non-empty; otherwise the
 * development flag picks between a default and a fallback host. Both hosts are fixed when the
 * class loads, from a product type that is always the lower-cased "freeway". getHostname strips
 * any port from whichever host wins.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Locale;

public class EndpointConfig {
    private static String hostOverride;
    /**
     * Both hosts are computed once at class load, so product type lookup is never repeated;
     * hostOverride starts as null and is read on every call instead.
     */
    private static final String defaultHost = getHost(true);
    private static final String fallbackHost = getHost(false);

    public static String getEmptyValue() {
        return "";
    }

    public static String getScheme(boolean secure) {
        return secure ? "https://" : "http://";
    }

    public static void setHostOverride(String hostOverride) {
        EndpointConfig.hostOverride = hostOverride;
    }

    private final static String apiPath = "/" +
            "freeway".toLowerCase(Locale.ENGLISH) + "/sdk/v1/";

    private final static String sdkPath = "/" +
            "freeway".toLowerCase(Locale.ENGLISH)
            + "/sdk/v.122316/";

    public static String getAuthUrl() {
        return "https://auth.carrier.example:22790/sd/v2/sdAuthorizeAppv2";
    }

    /**
     * Returns null when the product type matches neither known ProductType name.
     */
    private static String getHost(boolean isDefaultEndpoint) {
        String productType = "freeway".toLowerCase(Locale.ENGLISH);

        if (productType.equals(ProductType.freeway.name())) {
            return isDefaultEndpoint ? "api.service.example" : "fallback-api.service.example";
        } else if (productType.equals(ProductType.click2sdx.name())) {
            return isDefaultEndpoint ? "" : "";
        }
        return null;
    }

    public static String getApiHost() {
        // A null or empty override falls back to the configured hosts, so setting "" clears an
        // earlier override.
        if (TextUtils.isEmpty(hostOverride)) {
            return SdkConfig.isDevelopment() ? fallbackHost : defaultHost;
        } else {
            return hostOverride;
        }
    }

    // Host without any port suffix.
    public static String getHostname() {
        String host = getApiHost();

        // Only the text before the first colon is kept, so "host.example:8443" becomes
        // "host.example".
        return host.contains(":") ? host.split(":")[0] : host;
    }

    public static String getSdkPath() {
        return sdkPath;
    }
}
