/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), which is not served as a jar.
 * Only what FreewaySDKPlugin uses, plus the getters a host needs to read a result.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public Status getStatus() {
        return status;
    }

    // The message as the page receives it: the JSON text
    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    @Override
    public String toString() {
        return status + (keepCallback ? " (kept) " : " ") + message;
    }
}
