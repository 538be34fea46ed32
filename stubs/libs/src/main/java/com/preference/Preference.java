/*
 * Stand-in for the PowerPreference library's Preference (com.preference): one preference file, read and written
 * as strings; a key that was never written reads as "".
 */
package com.preference;

import android.content.SharedPreferences;

public class Preference {
    private final SharedPreferences preferences;

    Preference(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
