/*
 * Reads SdkConfig.isDevelopment once, when this class is initialised.
 */
package com.meltario.freewaysdk.android;

public class DevelopmentFlags {
    public static final boolean IS_DEVELOPMENT =  SdkConfig.isDevelopment();
}
