/*
 * Abstract base for login profile data that carries two optional raw JSON strings, metric data and
 * logout data. The top-level keys of the logout JSON become POST parameters, or URL-encoded GET
 * parameters that getParamsForUrl joins into a query string. loadFromJSON rebuilds a profile from
 * stored JSON and picks the subclass by its objType field; only UserPasswordProfile is recognised,
 * and any other type gives null.
 */
package com.galdaro.visor.loginmanager.profiledata;

import android.net.Uri;

import com.galdaro.visor.utils.JSONUtils;
import com.galdaro.visor.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileData {
	
	private static final String LOG_TAG = ProfileData.class.getSimpleName();
	
	public static String JK_OBJECT_TYPE = "objType";
	public static String JK_METRIC_DATA = "metricdata";
	public static String JK_LOGOUT_DATA = "logout";
	
	protected String metricDataJSON;
	protected String logoutDataJSON;

	
	/**
	 * Only keys present in the JSON are copied; absent ones leave the fields null.
	 */
	public ProfileData(JSONObject json) {
		if (json.has(JK_METRIC_DATA)) {
			setMetricData(JSONUtils.getJsonString(json, JK_METRIC_DATA));
		}
		
		if (json.has(JK_LOGOUT_DATA)) {
			setlogoutData(JSONUtils.getJsonString(json,JK_LOGOUT_DATA));
		}
	}

	public abstract boolean isParamsNull();
	
	
	/**
	 * Joins key=value pairs with "&", e.g. {a=1, b="x y"} gives "a=1&b=x%20y"; order follows
	 * HashMap iteration and is not fixed, keys are not encoded, and an empty map gives "".
	 */
	public final String getParamsForUrl(){
		StringBuilder result = new StringBuilder();
		HashMap<String, String> params = getParamsForGetUrl();
		for (String key : params.keySet()) {
			if (result.length() != 0)
				result.append("&");

			result.append(key);
			result.append("=");
			result.append(params.get(key));
		}

		return result.toString();
	}

	/**
	 * Null or empty logout data, or data that is not valid JSON, gives an empty map; a key whose
	 * value cannot be read as a string is skipped and the others are kept.
	 */
	public HashMap<String, String> getParamsForPost(){
        HashMap<String, String> params = new HashMap<String, String>();

        if (getLogoutData() != null && !getLogoutData().isEmpty()) {
            try {
                JSONObject json = new JSONObject(getLogoutData());
                Iterator<String> itr = json.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    try {
                        String value = json.getString(key);
                        params.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
		
		return params;
	}

	/**
	 * Same mapping as getParamsForPost, with the values URL-encoded. Subclasses may override each one separately.
	 */
	public HashMap<String, String> getParamsForGetUrl() {
		HashMap<String, String> params = new HashMap<>();

		if (getLogoutData() != null && !getLogoutData().isEmpty()) {
			try {
				JSONObject json = new JSONObject(getLogoutData());
				Iterator<String> itr = json.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					try {
						String value = json.getString(key);
						// Only values are encoded, e.g. "a b&c" becomes "a%20b%26c".
						params.put(key, Uri.encode(value));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return params;
	}

	public static ProfileData loadFromJSON(String jsonStr) {
		ProfileData loginData = null;
		// A null input returns null without logging.
		if (jsonStr == null)
			return loginData;

		try {
			JSONObject json = new JSONObject(jsonStr);
			String jsonType = JSONUtils.getJsonString(json, JK_OBJECT_TYPE);

			// The type must equal the subclass's simple name exactly, i.e. "UserPasswordProfile".
			if (jsonType.compareTo(UserPasswordProfile.class.getSimpleName()) == 0) {
				loginData = new UserPasswordProfile(json);
			}

			if (loginData != null){
				// Metric and logout data are set again here after the subclass is built.
				if (json.has(JK_METRIC_DATA)) {
					loginData.setMetricData(JSONUtils.getJsonString(json, JK_METRIC_DATA));
				}
				
				if (json.has(JK_LOGOUT_DATA)) {
					loginData.setlogoutData(JSONUtils.getJsonString(json,JK_LOGOUT_DATA));
				}
			}

		} catch (JSONException e) {
			// Invalid JSON is logged and null is returned.
			LogUtils.errorLog(LOG_TAG, "Error al convertir String a JSONObject", e);
		}

		return loginData;
	}
	
	/**
	 * Writes only the two base fields and no objType; org.json drops a key whose value is null.
	 */
	public String toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put(JK_METRIC_DATA, getMetricData());
			json.put(JK_LOGOUT_DATA, getLogoutData());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getMetricData() {
		return metricDataJSON;
	}

	public String getLogoutData() {
		return logoutDataJSON;
	}

	public void setMetricData(String metricData) {
		this.metricDataJSON = metricData;
	}
	
	public void setlogoutData(String logoutData) {
		this.logoutDataJSON = logoutData;
	}
}
