/*
 * Picks how an observable value decides that a new value is unchanged and skips notifying.
 */
package com.meltario.freewaysdk.android;

public enum ComparisonMode {
    DEFAULT,
    USE_EQUALS,
    NEVER
}
