package com.galdaro.visor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The "auto-delete old publications" setting, off unless the user turns it on. The settings screen
 * writes it and the readers (bookstore lock icons, auto-delete) read it, both through this class.
 */
public class AutoDeletePreference {

    private static final String KEY = "pref_auto_delete_publications";

    public static boolean getPersistentValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void setPersistentValue(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, enabled).apply();
    }
}
