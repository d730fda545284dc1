/*
 * Holds one preference value in memory and saves each change through its SdkPreferences owner.
 */
package com.meltario.freewaysdk.android;

public class PreferenceEntry {
    final SdkPreferences owner;
    private PreferenceKey key;
    private String value;

    public PreferenceEntry(SdkPreferences _owner, PreferenceKey key, String value) {
        owner = _owner;
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // The field keeps the plain value, and only the stored copy of a protected key gets the
        // separator and hash, so getValue never returns a signature.
        value = owner.isProtectedKey(this.key)?owner.signValue(this.value):this.value;
        owner.savePreference(key.name(), value);
    }
}
