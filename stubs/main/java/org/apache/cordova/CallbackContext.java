/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), the plugin's host program.
 * The published framework's CordovaInterface.getActivity() returns androidx's AppCompatActivity, which
 * needs AppCompat's generated R classes and resources; an Android Gradle build makes them, this Maven
 * build does not, so the real framework cannot make its activity here.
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

    /**
     * Cordova ignores results that come after one not kept. This stub keeps them all.
     */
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
