/*
 * Stores type-specific event data as a kind name plus string values kept in insertion order, which
 * subclasses fill through put in their constructors. toJSON writes the kind under "kind" next to
 * the values, and fromJSON rebuilds a plain EventData from such an object.
 */
package com.galdaro.visor.metric.xml.eventdata;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Datos propios de cada tipo de evento: un nombre (kind) y sus valores en orden.
 */
public class EventData implements Serializable {

    private static final String KIND = "kind";

    private final String mKind;
    private final LinkedHashMap<String, String> mValues = new LinkedHashMap<>();

    protected EventData(String kind) {
        mKind = kind;
    }

    protected void put(String key, Object value) {
        // Values are stored as their String.valueOf text, so a boolean true becomes "true", while
        // a null stays null.
        mValues.put(key, value == null ? null : String.valueOf(value));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KIND, mKind);
            for (Map.Entry<String, String> entry : mValues.entrySet()) {
                // org.json drops a key whose value is null, so null entries are left out of the
                // JSON. A value keyed "kind" would replace the kind written just before.
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Rebuilds the data written by toJSON; null gives null.
     */
    public static EventData fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        EventData data = new EventData(json.optString(KIND));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The kind key is skipped here so that it is not also stored as an ordinary value.
            if (!KIND.equals(key)) {
                data.put(key, json.isNull(key) ? null : json.optString(key));
            }
        }
        return data;
    }
}
