/*
 * Decides whether two metadata JSON objects describe the same device or the same app by comparing
 * a fixed set of fields. Two nulls count as equal, and exactly one null counts as different.
 * Fields outside the compared set are ignored, so objects that differ only there still match.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import org.json.JSONObject;

public class PayloadComparator {
    // This method is to compare deviceMetaData payload from two events
    public static boolean isSameDevice(JSONObject lastDeviceMetadata, JSONObject currentDeviceMetadata) {
        if (lastDeviceMetadata == null && currentDeviceMetadata == null) {
            return true;
        }
        if (lastDeviceMetadata == null || currentDeviceMetadata == null) {
            return false;
        }

        // optString returns an empty string for a missing key, so a key absent on one side and set
        // to "" on the other compares equal. A numeric value is compared as its text, so 310 and
        // "310" match.
        String last_mcc = lastDeviceMetadata.optString(EventKey.mcc.toString());
        String last_mnc = lastDeviceMetadata.optString(EventKey.mnc.toString());
        // optBoolean yields false for a missing key, so an absent roaming flag matches an explicit
        // false.
        boolean last_isRoaming = lastDeviceMetadata.optBoolean(EventKey.roaming.toString());
        String last_networkMcc = lastDeviceMetadata.optString(EventKey.networkMcc.toString());
        String last_networkMnc = lastDeviceMetadata.optString(EventKey.networkMnc.toString());
        String last_devKey = lastDeviceMetadata.optString(EventKey.DevKey.toString());
        String last_userId = lastDeviceMetadata.optString(EventKey.UserId.toString());
        String last_osUserId = lastDeviceMetadata.optString(EventKey.osUserId.toString());
        String last_sdkId = lastDeviceMetadata.optString(EventKey.sdkID.toString());
        String current_mcc = currentDeviceMetadata.optString(EventKey.mcc.toString());
        String current_mnc = currentDeviceMetadata.optString(EventKey.mnc.toString());
        boolean current_isRoaming = currentDeviceMetadata.optBoolean(EventKey.roaming.toString());
        String current_networkMcc = currentDeviceMetadata.optString(EventKey.networkMcc.toString());
        String current_networkMnc = currentDeviceMetadata.optString(EventKey.networkMnc.toString());
        String current_devKey = currentDeviceMetadata.optString(EventKey.DevKey.toString());
        String current_userId = currentDeviceMetadata.optString(EventKey.UserId.toString());
        String current_osUserId = currentDeviceMetadata.optString(EventKey.osUserId.toString());
        String current_sdkId = currentDeviceMetadata.optString(EventKey.sdkID.toString());

        // All nine fields must match: mcc, mnc, roaming, networkMcc, networkMnc, DevKey, UserId,
        // osUserId and sdkID. A single mismatch returns false.
        if (!TextUtils.equals(last_mcc, current_mcc) ||
                !TextUtils.equals(last_mnc, current_mnc) ||
                last_isRoaming != current_isRoaming ||
                !TextUtils.equals(last_networkMcc, current_networkMcc) ||
                !TextUtils.equals(last_networkMnc, current_networkMnc) ||
                !TextUtils.equals(last_devKey, current_devKey) ||
                !TextUtils.equals(last_userId, current_userId) ||
                !TextUtils.equals(last_osUserId, current_osUserId) ||
                !TextUtils.equals(last_sdkId, current_sdkId)) {
            return false;
        }

        return true;
    }

    // This method is to compare applicationMetadata payload from two events
    public static boolean isSameApp(JSONObject lastAppMetadata, JSONObject currentAppMetadata) {
        // Same null handling as isSameDevice.
        if (lastAppMetadata == null && currentAppMetadata == null) {
            return true;
        }
        if (lastAppMetadata == null || currentAppMetadata == null) {
            return false;
        }

        // App identity is the appName, packageName and appVersion fields, read by literal key
        // rather than through EventKey. A missing key reads as "", so two objects lacking all
        // three count as the same app.
        String last_appName = lastAppMetadata.optString("appName");
        String last_packageName = lastAppMetadata.optString("packageName");
        String last_appVersionName = lastAppMetadata.optString("appVersion");

        String current_appName = currentAppMetadata.optString("appName");
        String current_packageName = currentAppMetadata.optString("packageName");
        String current_appVersionName = currentAppMetadata.optString("appVersion");

        if (!TextUtils.equals(last_appName, current_appName) ||
                !TextUtils.equals(last_packageName, current_packageName) ||
                !TextUtils.equals(last_appVersionName, current_appVersionName)) {
            return false;
        }

        return true;
    }
}
