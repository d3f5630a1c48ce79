package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes single string values into named private preference files.
 */
public final class ExtPrefs {

    private ExtPrefs() {
    }

    /**
     * Stores value under key in the private preference file prefsFile and writes the file at once.
     *
     * @param context context whose preference files are used
     * @param prefsFile name of the preference file
     * @param key key of the value
     * @param value value to store
     */
    public static void saveState(Context context, String prefsFile, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }
}
