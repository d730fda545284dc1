package com.meltario.freewaysdk.android;

import java.util.Map;

/**
 * This is a download thread class.
 * It will deliver new request to downloader in a new thread.
 */
class DownloadThread extends Thread {

    /** The http downloader object. */
    final HttpDownloader owner;

    /** The url. */
    final String url;

    /** The update host. */
    final boolean updateHost;

    /** The request method type. */
    final String requestMethodType;

    /** The header fields. */
    final Map headerFields;

    /** The body. */
    final byte[] body;

    /**
     * Instantiates a new download thread.
     *
     * @param owner the httpDownloader object
     * @param url the url
     * @param updateHost the need to update host
     * @param requestMethodType the request method type
     * @param headerFields the header fields
     * @param body the body
     */
    DownloadThread(HttpDownloader owner, String url, boolean updateHost, String requestMethodType, Map headerFields, byte [] body) {
        // The thread only holds the arguments; the request and both listener callbacks run in the
        // owner's executeRequest on this thread, not the caller's.
        this.owner = owner;
        this.url = url;
        this.updateHost = updateHost;
        this.requestMethodType = requestMethodType;
        this.headerFields = headerFields;
        this.body = body;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     * Execute url in thread.
     */
    @Override public void run() {
        // Runs the whole request synchronously here, so callers learn of completion only through
        // the owner's listener.
        this.owner.executeRequest(this.url, this.updateHost, this.requestMethodType, this.headerFields, this.body);
    }
}
