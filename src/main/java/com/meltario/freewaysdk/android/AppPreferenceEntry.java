/*
 * Holds one preference's key and cached value, and writes each change through to its owning
 * PreferenceStore.
 */
package com.meltario.freewaysdk.android;

public class AppPreferenceEntry {
    final PreferenceStore owner;

    private String              key;
    private String              value;

    public AppPreferenceEntry(PreferenceStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    /**
     * The cached value is updated first, then the owner persists the same key and value.
     */
    public void setValue(String paramValue) {
        value = paramValue;
        owner.writePreference(key, value);
    }
}
