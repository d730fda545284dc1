/*
 * Four constants for duration and data-usage limits and for the amounts used.
 */
package com.meltario.freewaysdk.android;

enum SponsoredLimitField {
    durationLimitInSec,
    dataUsageLimitInBytes,
    elapsedDurationInSec,
    elapsedDataUsageInBytes
}
