/*
 * Loads every AppPreferenceKey from the private "freewayAppPrefs" SharedPreferences into one
 * AppPreferenceEntry per key, and writes changes back through those entries.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore implements Initializable {
    private static final AppPreferenceKey[]                keys = AppPreferenceKey.values();

    /**
     * Indexed by enum ordinal, so each key's entry sits at key.ordinal().
     */
    private AppPreferenceEntry[] entries = new AppPreferenceEntry[keys.length];

    private Context           context;

    public SharedPreferences prefs;

    public PreferenceStore(Context paramContext) {
        context = paramContext;
        prefs = context
                .getSharedPreferences("freewayAppPrefs", Context.MODE_PRIVATE);
        // A key that has never been stored starts from its enum defaultValue.
        for (AppPreferenceKey key : keys)
            entries[key.ordinal()] = new AppPreferenceEntry(this, key.name(), prefs.getString(key.name(),
                    key.defaultValue));
    }

    @Override
    public void init() {

    }

    void writePreference(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value);
                // apply commits to memory at once and writes to disk asynchronously, returning no
                // success result.
                editor.apply();
            }
        }
    }

    public void setPreference(AppPreferenceKey key, String value) {
        entries[key.ordinal()].setValue(value);
    }

    /**
     * Checks the stored preferences, so a key that holds only its enum default in memory reports
     * false.
     */
    public boolean hasPreference(AppPreferenceKey key) {
        return prefs.contains(key.name());
    }
}
