/*
 * Plain stand-in for Apache Cordova's host framework (org.apache.cordova), the plugin's host program.
 * The published framework's CordovaInterface.getActivity() returns androidx's AppCompatActivity, which
 * needs AppCompat's generated R classes and resources; an Android Gradle build makes them, this Maven
 * build does not, so the real framework cannot make its activity here.
 * Only what FreewaySDKPlugin uses: the activity the plugin runs on.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
