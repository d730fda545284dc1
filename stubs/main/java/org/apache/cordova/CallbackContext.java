/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), which is not served as a jar.
 * Only what FreewaySDKPlugin uses. Instead of passing results to a web page, it keeps every result
 * it was sent, in order, so that the host can read or print them.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CallbackContext {

    public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
