/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), the plugin's host program.
 * The published framework's CordovaInterface.getActivity() returns androidx's AppCompatActivity, which
 * needs AppCompat's generated R classes and resources; an Android Gradle build makes them, this Maven
 * build does not, so the real framework cannot make its activity here.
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

    /**
     * Cordova's getStatus returns the status's int ordinal. This stub returns the enum.
     */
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
