/*
 * Stand-in for the PowerPreference library (com.preference), which the registry does not serve: the members the app
 * calls, backed by the app's default SharedPreferences.
 */
package com.preference;

import android.content.Context;

public final class PowerPreference {
    private static Preference defaultFile;

    private PowerPreference() {
    }

    public static void init(Context context) {
        defaultFile = new Preference(context.getApplicationContext().getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    public static Preference getDefaultFile() {
        return defaultFile;
    }
}
