/*
 * Enumerates the stored app preference keys; each carries the default used when nothing is stored.
 */
package com.meltario.freewaysdk.android;

public enum AppPreferenceKey {
    /** Operator Mode preference. */
    APP_OPERATOR_MODE("");

    String defaultValue;

    private AppPreferenceKey(String defaultValue) {
        this.defaultValue = defaultValue;
    }

}
