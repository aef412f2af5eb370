/*
 * Stores boolean flags in one private preferences file, so getBoolean returns what putBoolean last
 * saved under the same key.
 */
package com.rentarex.micronview.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static final String FIRST_OPEN = "first_open";

    private static final String spFileName = "welcomePage";

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        // defaultValue is unboxed here, so it must be non-null; it is returned only when the key
        // is absent.
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
