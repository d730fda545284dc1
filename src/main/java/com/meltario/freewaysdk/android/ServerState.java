package com.meltario.freewaysdk.android;

/**
 * This enum will return all possible state of the server.
 */
public enum ServerState {
    /**
     * Initial value held by ServerStateHolder until startServer succeeds.
     */
    SYN_LOCAL_SERVER_NOT_STARTED,
    SYN_LOCAL_SERVER_STARTED,
    SYN_LOCAL_SERVER_STOPPED
}
