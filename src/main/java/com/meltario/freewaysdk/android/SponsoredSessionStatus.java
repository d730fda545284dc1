/*
 * Session states, stored by name() under the st field of userData.
 */
package com.meltario.freewaysdk.android;

enum SponsoredSessionStatus {
    active,
    done,
    paused,
    forceExpired
}
