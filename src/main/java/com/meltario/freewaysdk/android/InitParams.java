/*
 * Holder for initialization arguments, carried as Message.obj on the START message, which
 * SdkMessageHandler unpacks and passes to SdkInitializer.initialize.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.web.SdkInitializer;

public class InitParams {
    final SdkInitializer initializer;
    final String developerKey;
    final String userId;
    final String sponsorId;

    public InitParams(SdkInitializer initializer, String developerKey, String userId, String sponsorId) {
        super();
        this.initializer = initializer;
        this.developerKey = developerKey;
        this.userId = userId;
        this.sponsorId = sponsorId;
    }
}
