package com.galdaro.visor.utils;

import org.json.JSONObject;

public class JSONUtils {

    /** The value under key as text (objects and numbers as their JSON text), or null when absent. */
    public static String getJsonString(JSONObject json, String key) {
        return json.optString(key, null);
    }
}
