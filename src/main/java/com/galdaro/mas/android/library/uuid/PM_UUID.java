package com.galdaro.mas.android.library.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The install's own id for the MAS library: made once, kept in preferences, read with getUUID(). */
public class PM_UUID {

    private static final String PREFS_NAME = "pm_uuid";
    private static final String KEY = "uuid";
    private static String sUUID;

    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sUUID = prefs.getString(KEY, null);
        if (sUUID == null) {
            sUUID = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, sUUID).apply();
        }
    }

    /** Null until init has run. */
    public static synchronized String getUUID() {
        return sUUID;
    }
}
