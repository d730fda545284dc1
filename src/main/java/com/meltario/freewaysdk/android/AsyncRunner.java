/*
 * Contract for running client socket handlers in the background, removing finished ones and
 * shutting down all that are still running.
 */
package com.meltario.freewaysdk.android;

public interface AsyncRunner {

    void closeAll();

    void remove(ClientSocketHandler clientSocketHandler);

    void exec(ClientSocketHandler clientSocketHandler);
}
