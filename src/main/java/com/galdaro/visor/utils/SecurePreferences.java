package com.galdaro.visor.utils;

import android.content.Context;

/** The library's SecurePreferences, plus clear(). */
public class SecurePreferences extends com.galdaro.mas.android.library.utils.SecurePreferences {

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        super(context, preferenceName, secureKey, encryptKeys);
    }

    /** Removes every entry of the file. */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
