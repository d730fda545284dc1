package com.meltario.freewaysdk.android;

/**
 * The proxy to tunnel a request through: host and port, read-only; when unset they are null and 0.
 */
public class ProxyConfig {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
