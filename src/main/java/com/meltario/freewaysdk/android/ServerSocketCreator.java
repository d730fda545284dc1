/*
 * Creates a server socket, returned as a plain Object.
 */
package com.meltario.freewaysdk.android;

import java.io.IOException;

public interface ServerSocketCreator {
    Object create() throws IOException;
}
