package com.meltario.freewaysdk.android;

/**
 * A cookie the local server sets on its response.
 */
public class Cookie {
    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The value of the Set-Cookie header for this cookie. */
    public String getHeader() {
        // The name and value go into the header as given, with no quoting or escaping.
        return name + "=" + value;
    }
}
