/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), which is not served as a jar.
 * Only what FreewaySDKPlugin uses: the host sets cordova, then calls execute for each action.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
