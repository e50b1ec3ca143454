package com.galdaro.visor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The kiosk (publication type id) the app opens at start, chosen on the settings screen; null when
 * none is chosen. The settings screen writes it and SplashActivity reads it, both through here.
 */
public class DefaultKioskPreference {

    private static final String KEY = "pref_default_kiosk";

    public static String getPersistedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
    }

    /** A null id clears the choice. */
    public static void persistPreference(Context context, String idTpu) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, idTpu).apply();
    }
}
