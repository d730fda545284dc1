/*
 * Returns timing values, picking a smaller set for timeouts and retry delays when
 * SdkConfig.isDevelopment() is true. Max retries and both backoffs return the same value in either
 * mode.
 */
package com.meltario.freewaysdk.android;

import android.text.format.DateUtils;

public class TimingConfig {
    public static int getShortTimeout() {
        if (SdkConfig.isDevelopment())
            return 10;
        else
            return 60;
    }

    public static int getLongTimeout() {
        if (SdkConfig.isDevelopment())
            return 60;
        else
            return 300;
    }

    /**
     * Outside development this is 30 * 60 = 1800, and getRetryDelayAlt below matches it.
     */
    public static int getRetryDelay() {
        if (SdkConfig.isDevelopment())
            return 30;
        else
            return 30 * 60;
    }

    public static int getRetryDelayAlt() {
        if (SdkConfig.isDevelopment())
            return 30;
        else
            return 30 * 60;
    }

    public static int getMaxRetries() {
        if (SdkConfig.isDevelopment())
            return 2;
        else
            return 2;
    }

    public static int getShortBackoff() {
        if (SdkConfig.isDevelopment())
            return 60;
        else
            return 60;
    }

    public static int getLongBackoff() {
        if (SdkConfig.isDevelopment())
            return 300;
        else
            return 300;
    }

    /**
     * These delegate to DateUtils constants: 86,400,000, 60,000 and 3,600,000 milliseconds.
     */
    public static long getDayInMillis() {
        return DateUtils.DAY_IN_MILLIS;
    }

    public static long getMinuteInMillis() {
        return DateUtils.MINUTE_IN_MILLIS;
    }

    public static long getHourInMillis() {
        return DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * The connect and read timeouts both return 15000 regardless of mode.
     */
    public static int getConnectTimeout() {
        return 15000;
    }

    public static int getReadTimeout() {
        return 15000;
    }
}
