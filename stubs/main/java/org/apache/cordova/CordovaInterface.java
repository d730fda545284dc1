/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), which is not served as a jar.
 * Only what FreewaySDKPlugin uses: the activity the plugin runs on.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
