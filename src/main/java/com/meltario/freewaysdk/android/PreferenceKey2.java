package com.meltario.freewaysdk.android;

public enum PreferenceKey2 {
    /** Operator Mode preference. */
    APP_OPERATOR_MODE("");

    String defaultValue;

    private PreferenceKey2(String defaultValue) {
        this.defaultValue = defaultValue;
    }

}
