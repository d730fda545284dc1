/*
 * Lists the SDK lifecycle states; SdkStateGuard compares them by declaration order.
 */
package com.meltario.freewaysdk.android;

/**
 * States of SDK
 */
public enum SdkState {
    UNIITIALIZED,
    INITIALIZING,
    INITIALIZED,
    START_SPONSORSHIP,
    STOP_SPONSORSHIP;
}
