package com.meltario.freewaysdk.android;

/**
 * The client connection of the local server that read a request; onResponse records the download
 * answering it, so that closing the connection can stop the download.
 */
public interface ClientSession {
    /**
     * In SessionHandler, each call replaces the download recorded before.
     */
    void onResponse(ResponseDataHandler responseDataHandler);
}
