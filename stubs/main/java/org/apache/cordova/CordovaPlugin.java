/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), the plugin's host program.
 * The published framework's CordovaInterface.getActivity() returns androidx's AppCompatActivity, which
 * needs AppCompat's generated R classes and resources; an Android Gradle build makes them, this Maven
 * build does not, so the real framework cannot make its activity here.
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
