// Stand-in for the old Gigya Android SDK (not served): a JSON-backed key/value object.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

public class GSObject {

	private final JSONObject json = new JSONObject();

	public void put(String key, String value) {
		putValue(key, value);
	}

	public void put(String key, int value) {
		putValue(key, value);
	}

	private void putValue(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getString(String key) throws GSKeyNotFoundException {
		Object value = json.opt(key);
		if (value == null) {
			throw new GSKeyNotFoundException("GSObject does not contain a value for key " + key);
		}
		return value.toString();
	}

	public String toJsonString() {
		return json.toString();
	}
}
