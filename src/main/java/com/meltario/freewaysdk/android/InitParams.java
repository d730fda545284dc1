package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.web.SdkInitializer;

public class InitParams {
    final SdkInitializer initializer;
    final String appKey;
    final String userId;
    final String deviceId;

    public InitParams(SdkInitializer initializer, String appKey, String userId, String deviceId) {
        super();
        this.initializer = initializer;
        this.appKey = appKey;
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
