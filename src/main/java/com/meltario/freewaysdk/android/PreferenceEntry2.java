package com.meltario.freewaysdk.android;

public class PreferenceEntry2 {
    final PreferenceStore owner;

    private String              key;
    private String              value;

    public PreferenceEntry2(PreferenceStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    public void setValue(String paramValue) {
        value = paramValue;
        owner.writePreference(key, value);
    }
}
