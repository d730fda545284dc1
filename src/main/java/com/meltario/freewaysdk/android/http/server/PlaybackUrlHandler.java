package com.meltario.freewaysdk.android.http.server;

import android.util.Base64;

import com.meltario.freewaysdk.android.Logger;
import com.meltario.freewaysdk.android.utils.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Maps content URLs to URLs of the local server and back.
 * A local URL is http://127.0.0.1:PORT/KEY/PATH?QUERY, where KEY is the original URL's domain
 * (scheme://host[:port]) in URL-safe Base64 and PATH?QUERY is the original URL's rest.
 */
public class PlaybackUrlHandler {
    private static final String TAG = "freeway PlaybackUrlHandler";

    private static final String LOCAL_HOST = "127.0.0.1";
    /**
     * The URL-safe alphabet uses - and _ instead of + and /, and there is no padding, so the key
     * is one path segment.
     */
    private static final int KEY_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static PlaybackUrlHandler instance;

    /** Port of the local server; 0 or less while it is not listening. */
    private volatile int serverPort;

    private PlaybackUrlHandler() {
    }

    /**
     * Synchronized, so only one instance is ever created.
     */
    public static synchronized PlaybackUrlHandler getInstance() {
        if (instance == null) {
            instance = new PlaybackUrlHandler();
        }
        return instance;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * The domain part (scheme://host[:port]) of an http(s) URL, or null for any other text.
     */
    public String getDomain(String url) {
        if (!Utils.isUrl(url)) {
            return null;
        }
        int start = url.indexOf("://") + 3;
        int end = url.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int at = url.indexOf(c, start);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return end > start ? url.substring(0, end) : null;
    }

    /**
     * The local server's URL for the given URL, or the URL itself when it cannot be mapped
     * (no server port, or the URL does not start with the domain).
     *
     * @param url         the content URL
     * @param domain      its domain, as {@link #getDomain(String)} gives it
     * @param isVastAdUrl whether the URL is the URL of a VAST ad document
     */
    public String getPlaybackUrl(String url, String domain, boolean isVastAdUrl) {
        // Read once, so the check and the built URL use the same port.
        int port = serverPort;
        if (port <= 0 || domain == null || url == null || !url.startsWith(domain)) {
            Logger.debugWithDetail(TAG, "", "not mapped: " + url + " port: " + port);
            return url;
        }
        String key = Base64.encodeToString(domain.getBytes(StandardCharsets.UTF_8), KEY_FLAGS);
        String rest = url.substring(domain.length());
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        String playbackUrl = "http://" + LOCAL_HOST + ":" + port + "/" + key + rest;
        Logger.debugWithDetail(TAG, "", "isVastAdUrl: " + isVastAdUrl + " " + url + " => " + playbackUrl);
        return playbackUrl;
    }

    /**
     * The original URL of a request the local server received.
     *
     * @param uri the request target, /KEY/PATH?QUERY
     * @return the original URL, or null when the target holds no mapped URL
     */
    public String getOriginalUrl(String uri) {
        if (uri == null || !uri.startsWith("/")) {
            return null;
        }
        int end = uri.length();
        // The key ends at the first / or ? after the leading slash.
        for (char c : new char[] {'/', '?'}) {
            int at = uri.indexOf(c, 1);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        String domain;
        try {
            domain = new String(Base64.decode(uri.substring(1, end), KEY_FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A key that isn't valid Base64 holds no mapped URL.
            return null;
        }
        // The decoded text must be a bare http(s) domain, so keys that decode to any other text
        // are refused.
        if (!Utils.isUrl(domain) || !domain.equals(getDomain(domain))) {
            return null;
        }
        String rest = uri.substring(end);
        // /KEY?x=1 gives domain/?x=1, the same form getPlaybackUrl builds.
        return domain + (rest.startsWith("?") ? "/" + rest : rest);
    }
}
