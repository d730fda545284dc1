/*
 * Parses the request's cookie header into name/value pairs, lets callers iterate over the cookie
 * names, and writes any queued Cookie objects back as response headers.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CookieStore implements Iterable<String> {

    private final HashMap<String, String> cookieMap = new HashMap<>();
    private final ArrayList<Cookie> cookieList = new ArrayList<>();

    public CookieStore(Map<String, String> headers) {
        // Looks up the lower-case key, so headers must already be stored that way; a missing
        // header leaves the store empty.
        String raw = headers.get("cookie");
        if (raw != null) {
            String[] arr = raw.split(";");
            for (String spl : arr) {
                // Only parts that split into exactly two pieces are kept, so "a=b=c" and a bare
                // "a" are both dropped.
                String[] c = spl.trim().split("=");
                if (c.length == 2) {
                    cookieMap.put(c[0], c[1]);
                }
            }
        }
    }

    public void addCookiesTo(HttpResponse response) {
        // Each queued cookie is added as its own header, in list order.
        for (Cookie cookie : cookieList) {
            response.addCookieHeader(cookie.getHeader());
        }
    }

    @Override
    public Iterator<String> iterator() {
        return cookieMap.keySet().iterator();
    }
}
