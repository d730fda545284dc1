package com.meltario.freewaysdk.android.http.server;

import com.meltario.freewaysdk.android.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises HLS playlists and points the URIs in them at the local server.
 */
public class M3U8Parser {
    private static final String TAG = "freeway M3U8Parser";

    /** A URI="…" attribute of a tag (#EXT-X-KEY, #EXT-X-MAP, #EXT-X-MEDIA, …). */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("([:,]URI=\")([^\"]*)(\")");

    /** Whether the text is an HLS playlist: its first line is #EXTM3U. */
    public boolean isM3U8(String text) {
        // Leading whitespace and blank lines before #EXTM3U are allowed.
        return text != null && text.trim().startsWith("#EXTM3U");
    }

    /**
     * Rewrites each URI line and each URI="…" attribute of the playlist: resolved against
     * baseUrl (the playlist's own URL) and mapped to the local server. Other lines stay as
     * they are.
     */
    public String rewritePlaylist(String text, String baseUrl) {
        // The -1 keeps trailing empty strings, so a final newline comes through unchanged.
        String[] lines = text.split("\n", -1);
        StringBuilder result = new StringBuilder(text.length() * 2);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A CRLF line keeps its \r after the rewritten content.
            String ending = line.endsWith("\r") ? "\r" : "";
            String content = line.substring(0, line.length() - ending.length());
            String trimmed = content.trim();
            if (trimmed.isEmpty()) {
                result.append(line);
            } else if (trimmed.startsWith("#")) {
                Matcher matcher = URI_ATTRIBUTE.matcher(content);
                StringBuffer tag = new StringBuffer();
                while (matcher.find()) {
                    String mapped = toPlaybackUrl(matcher.group(2), baseUrl);
                    // quoteReplacement makes $ and \ in a URL literal text.
                    matcher.appendReplacement(tag, Matcher.quoteReplacement(matcher.group(1) + mapped + matcher.group(3)));
                }
                matcher.appendTail(tag);
                result.append(tag).append(ending);
            } else {
                // The trimmed URI is written, so spaces around it are dropped.
                result.append(toPlaybackUrl(trimmed, baseUrl)).append(ending);
            }
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }

    private String toPlaybackUrl(String uri, String baseUrl) {
        String absoluteUrl;
        try {
            // With no baseUrl, only absolute URIs can be resolved.
            absoluteUrl = baseUrl == null ? new URL(uri).toString() : new URL(new URL(baseUrl), uri).toString();
        } catch (MalformedURLException e) {
            Logger.debugWithDetail(TAG, "", "cannot resolve " + uri + " against " + baseUrl);
            // A URI that cannot be resolved is left unchanged.
            return uri;
        }
        PlaybackUrlHandler handler = PlaybackUrlHandler.getInstance();
        return handler.getPlaybackUrl(absoluteUrl, handler.getDomain(absoluteUrl), false);
    }
}
