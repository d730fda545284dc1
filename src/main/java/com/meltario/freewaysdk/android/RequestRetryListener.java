/*
 * Callback that receives a RequestType together with its parameter map.
 */
package com.meltario.freewaysdk.android;

import java.util.Map;

public interface RequestRetryListener {
    void onEvent(RequestType type, Map params);
}
