/*
 * Eagerly created, process-wide singleton holding the developer key, user, device, token, sponsor,
 * network type and version strings that other SDK code sets and reads.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.utils.Utils;

public class SdkSettings {
    private static final SdkSettings instance = new SdkSettings();
    private String devKey;
    private String userId;
    private String deviceId;
    private String token;
    private int networkType;;
    private String sponsorId;
    private String sdkVersion;
    private String osVersion;
    private String location;


    private SdkSettings()
    {
        // Network type stays -1 until setNetworkType is called; -1 is the value MetricsReporter's
        // switch maps to NONE.
        networkType = -1;
    }
    public static SdkSettings getInstance()
    {
        return instance;
    }
    public String getDevKey() {
        return devKey;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The device id is computed lazily. When unset or empty, it is fetched through
     * Utils.getDeviceId with the application context and cached. A later setDeviceId overrides it,
     * and an empty or null result leads to a fresh lookup on the next call.
     */
    public String getDeviceId()
    {
        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = Utils.getDeviceId(AppContext.getAppContext());
        }
        return deviceId;
    }

    public void setSponsorId(String sponsored)
    {
        this.sponsorId = sponsored;
    }
    public int getNetworkType()
    {
        return this.networkType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return this.osVersion;
    }
    public void setToken(String token) {
        this.token = token;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
