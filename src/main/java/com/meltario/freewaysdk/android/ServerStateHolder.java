package com.meltario.freewaysdk.android;

/**
 * This class will hold current state of the http server.
 */
public class ServerStateHolder {
    /** The state. */
    public static ServerState state;

    static {
        // startServer reads this to skip a second start; stopServer sets it to stopped.
        state = ServerState.SYN_LOCAL_SERVER_NOT_STARTED;
    }

}
