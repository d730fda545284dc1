package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore implements Initializable {
    private static final PreferenceKey2[]                keys = PreferenceKey2.values();

    private PreferenceEntry2[] entries = new PreferenceEntry2[keys.length];

    private Context           context;

    public SharedPreferences prefs;

    public PreferenceStore(Context paramContext) {
        context = paramContext;
        prefs = context
                .getSharedPreferences("freewayAppPrefs", Context.MODE_PRIVATE);
        for (PreferenceKey2 key : keys)
            entries[key.ordinal()] = new PreferenceEntry2(this, key.name(), prefs.getString(key.name(),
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
                editor.apply();
            }
        }
    }

    public void setPreference(PreferenceKey2 key, String value) {
        entries[key.ordinal()].setValue(value);
    }

    public boolean hasPreference(PreferenceKey2 key) {
        return prefs.contains(key.name());
    }
}
