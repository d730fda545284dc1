package com.meltario.freewaysdk.android;

/**
 * Exposes label and size read-only; when unset they are null and 0.
 */
public class ProxyConfig {
    private String label;
    private int size;

    public String getLabel() {
        return label;
    }

    public int getSize() {
        return size;
    }
}
