/*
 * Network categories named like most networkStatus strings MetricsReporter writes.
 */
package com.meltario.freewaysdk.android;

public enum NetworkType {
    WWAN,
    WLAN,
    NO_NETWORK,
    NONE
}
