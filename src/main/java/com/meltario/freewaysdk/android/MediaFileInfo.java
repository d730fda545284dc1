/*
 * Plain holder for one media file's attributes, where -1 marks an unset number and null an unset
 * string; the getters return fields exactly as stored.
 */
package com.meltario.freewaysdk.android;

public class MediaFileInfo {
    public String label = null;
    public int width = -1;
    public int height = -1;
    public String mimeType = null;
    public String url = null;
    public int bitrate = -1;
    public long offset = -1;
    public int rowIndex = -1;
    public long lastModified = -1;

    public String getUrl() {
        return url;
    }

    public long getOffset() {
        return offset;
    }

    public int getBitrate() {
        return bitrate;
    }
}
