/*
 * Makes new, unbound ServerSocket instances and leaves binding to the caller; create returns the
 * same socket through the untyped ServerSocketCreator contract.
 */
package com.meltario.freewaysdk.android;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerSocketFactory implements ServerSocketCreator {

    public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }

    @Override
    public Object create() throws IOException {
        return createServerSocket();
    }
}
