package com.meltario.freewaysdk.android;

import java.util.HashMap;

/**
 * Helper class used to update the lower-case keys map of the response object upon call to put()
 */
class HeaderMap extends HashMap<String, String> {
    final HttpResponse response;

    HeaderMap(HttpResponse resp) {
        super();
        response = resp;
    }

    /**
     * Also records the value in the response under the lower-cased key. A null key stays null.
     */
    public String putHeader(String key, String value) {
        response.lowerCaseHeaders.put(key == null ? key : key.toLowerCase(), value);
        return super.put(key, value);
    }

    @Override
    public String put(String key, String value) {
        return putHeader(key, value);
    }
}
