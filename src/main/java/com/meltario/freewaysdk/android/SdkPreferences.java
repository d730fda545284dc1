/*
 * Backs a private SharedPreferences file with one in-memory PreferenceEntry per PreferenceKey,
 * loaded in the constructor and again after clear. Values are written through
 * PreferenceEntry.setValue, which calls signValue and savePreference. A signed value is stored as
 * the value, the separator, and a salted SHA-256 Base64 hash. On load the hash is recomputed, and
 * a mismatch resets the key to its default, which is then saved signed.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Storage for preference keys.
 */
public class SdkPreferences implements Initializable {
	// Cached copy of the enum values
	private final static PreferenceKey[] PREFERENCE_KEYS = PreferenceKey.values();

	/**
	 * getSalt joins these parts in a fixed order, so changing any part or the order makes existing
	 * signatures fail on the next load.
	 */
	private String saltPart = "adgr@#$D";
    private String saltFirst = "fhgj%$#sd";
    private String saltThird = "trih&%$dfg";
    private String saltSecond = "fgjkl&%#$fghj";

    /**
     * Also used as a String.split regex; none of its characters are special there, so the split is
     * on the literal text.
     */
    private String separator = ":;/-4ad@&:";

    public SharedPreferences preferences;
	private Context context;
	private PreferenceEntry[] entries = new PreferenceEntry[PREFERENCE_KEYS.length];

	public SdkPreferences(Context context) {

		this.context = context;
		preferences = this.context.getSharedPreferences(
				"sdk_preferences_file", Context.MODE_PRIVATE);

		loadEntries();
	}

    /**
     * Returns null if sha256Base64 throws NoSuchAlgorithmException; signValue then stores the
     * value unsigned.
     */
    private String computeHash(String value){
        String sig = null;
        try {
            sig =HashUtils.sha256Base64(getSalt()+value);
            if(sig != null) {
                sig = sig.trim();
            }

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }

        return sig;

    }

    /**
     * Concatenation turns a null value into the text "null", so a null default is saved as "null"
     * plus the separator and hash, and validateStoredValue maps it back to null.
     */
    String signValue(String value) {

        String sig = computeHash(value);
        if(!TextUtils.isEmpty(sig)){
            value = value + separator+sig;
        }

        return value;
    }

    /**
     * apply writes asynchronously; a null preferences object or editor skips the write.
     */
    void savePreference(String key, String value) {

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

    private String getSalt(){

        return  (saltFirst + saltSecond + saltPart + saltThird);
    }

    /**
     * Validate string value
     * @param pref PreferenceKey
     * @param storedValue String
     */
    private String validateStoredValue(PreferenceKey pref, String storedValue){
        String finalValue = null;
        // For output of signValue, entries[0] is the value and entries[1] is its hash, while a
        // single piece means the value has no signature.
        String[] entries = storedValue.split(separator);
        boolean dirty = true;
        if(entries.length > 1){
            String modifiedSignature = computeHash(entries[0]);

            if(!TextUtils.equals(entries[1], modifiedSignature)){
                dirty = true;
            }else{
                dirty = false;
                if(entries[0] != null && entries[0].equalsIgnoreCase("null")){
                    finalValue = null;
                }else{
                    finalValue = entries[0];
                }

            }
        }else{
            dirty = true;
        }

        // Saving the default signed lets the next load pass validation.
        if(dirty){
            finalValue = pref.defaultValue;
            savePreference(pref.name(), signValue(finalValue));
        }
        return finalValue;
    }

    private boolean isSigned(String storedValue){
        boolean result = false;
        if(!TextUtils.isEmpty(storedValue) && storedValue.contains(separator)) {
            result = true;
        }
        return result;
    }

	private void loadEntries(){

		for(PreferenceKey key:PREFERENCE_KEYS) {
            // A protected key stored without the separator fails validation like a wrong signature.
            String storedValue = preferences.getString(key.name(), key.defaultValue);
            String finalValue = key.defaultValue;

            // Validation runs for any value containing the separator, and for protected keys
            // whenever the file holds them. Otherwise the raw stored string, or the default, is
            // used.
            if(isSigned(storedValue) || (isProtectedKey(key) && preferences.contains(key.name()))) {
                finalValue = validateStoredValue(key, storedValue);
                entries[key.ordinal()] = new PreferenceEntry(this, key, finalValue);
			}else {
                entries[key.ordinal()] = new PreferenceEntry(this, key, storedValue);
            }

		}
	}


	/**
	 * Only these six keys are signed when written.
	 */
	final boolean isProtectedKey(PreferenceKey key){
        boolean isProtected = false;
        switch (key){

            case START_TIME:
            case SERVER_TIME:
            case ELAPSED_TIME:
            case SPONSORED_SESSION_LIMIT:
            case CINFO:
            case USER_DATA:
                isProtected  = true;
        }
        return isProtected;
    }
	
	public String getString(PreferenceKey key) {
		return entries[key.ordinal()].getValue();
	}

	/**
	 * Remove all entries from preferences file
	 */
	public void clear() {
		// commit writes synchronously, so loadEntries then rebuilds every entry from the defaults.
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		loadEntries();
	}

	public void setInt(PreferenceKey key, int value) {
		entries[key.ordinal()].setValue(String.valueOf(value));
	}

	public void setLong(PreferenceKey key, long value) {
		entries[key.ordinal()].setValue(String.valueOf(value));
	}

	public void setString(PreferenceKey key, String value) {
		entries[key.ordinal()].setValue(value);
	}

	public void setBoolean(PreferenceKey key, boolean value) {
		entries[key.ordinal()].setValue(String.valueOf(value));
	}

	public boolean getBoolean(PreferenceKey key) {
		// Boolean.parseBoolean returns false for null or for any text other than "true", ignoring
		// case.
		return Boolean.parseBoolean(entries[key.ordinal()].getValue());
	}

	public long getLong(PreferenceKey key) {
		// Long.parseLong, like Integer.parseInt below, throws NumberFormatException on null or
		// non-numeric text, for example a null-default key that was never set.
		return Long.parseLong(entries[key.ordinal()].getValue());
	}

	public int getInt(PreferenceKey key) {
		return Integer.parseInt(entries[key.ordinal()].getValue());
	}

	@Override
	public void init() {

	}
}
