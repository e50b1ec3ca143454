package com.galdaro.visor.loginmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.IPListSimpleObject;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resultado del servicio de entitlements (plist con raíz dict) junto al perfil con el que se pidió.
 * Respuesta: code (OK, OKPROMO u OKALL si hay acceso), message, action (1 vuelve a pedir el login),
 * products (ids de producto accesibles) y los dicts logout y metricdata, que se guardan en el perfil.
 * El perfil de un login correcto se guarda para el autologin.
 */
public class Login {

	private static final String PREFERENCES_NAME = "login";
	private static final String PREF_PROFILE = "profile";

	private static final String JK_CODE = "code";
	private static final String JK_MESSAGE = "message";
	private static final String JK_ACTION = "action";
	private static final String JK_PRODUCTS = "products";

	private static final String CODE_OK = "OK";
	private static final String CODE_OK_PROMO = "OKPROMO";
	private static final String CODE_OK_ALL = "OKALL";

	private ProfileData mProfileData;
	private String mCode = "";
	private String mMessage;
	private int mAction;
	private Set<String> mProducts = new HashSet<String>();

	/** Sin respuesta del servidor, con el perfil guardado del último login correcto. */
	public Login() {
		mProfileData = ProfileData.loadFromJSON(getPreferences().getString(PREF_PROFILE, null));
	}

	public Login(Dict root, ProfileData profile) {
		mProfileData = profile;

		if (root != null) {
			if (root.getConfiguration(JK_CODE) != null)
				mCode = root.getConfiguration(JK_CODE).getValue();
			if (root.getConfiguration(JK_MESSAGE) != null)
				mMessage = root.getConfiguration(JK_MESSAGE).getValue();
			if (root.getConfigurationInteger(JK_ACTION) != null)
				mAction = root.getConfigurationInteger(JK_ACTION).getValue();

			Array products = root.getConfigurationArray(JK_PRODUCTS);
			if (products != null) {
				for (int i = 0; i < products.size(); i++)
					mProducts.add(((com.longevitysoft.android.xml.plist.domain.String) products.get(i)).getValue().toLowerCase(Locale.getDefault()));
			}

			if (profile != null) {
				profile.setlogoutData(toJSON((Dict) root.getConfigurationObject(ProfileData.JK_LOGOUT_DATA)));
				profile.setMetricData(toJSON((Dict) root.getConfigurationObject(ProfileData.JK_METRIC_DATA)));
			}
		}

		if (isLogged() && profile != null)
			getPreferences().edit().putString(PREF_PROFILE, profile.toJSON()).apply();
	}

	public static Login initDummyLogin() {
		return new Login();
	}

	public boolean hasProfileData() {
		return mProfileData != null;
	}

	public ProfileData getProfileData() {
		return mProfileData;
	}

	public boolean isLogged() {
		return CODE_OK.equals(mCode) || CODE_OK_PROMO.equals(mCode) || CODE_OK_ALL.equals(mCode);
	}

	/** Olvida el perfil y los productos; el mensaje y la acción de la respuesta se mantienen. */
	public void logout() {
		getPreferences().edit().remove(PREF_PROFILE).apply();
		mProfileData = null;
		mCode = "";
		mProducts.clear();
	}

	public boolean isProductAvailable(String id) {
		return mProducts.contains(id);
	}

	public String getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getmAction() {
		return mAction;
	}

	private static SharedPreferences getPreferences() {
		return VisorApp.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Los valores simples del dict como JSON, o null sin dict. */
	private static String toJSON(Dict dict) {
		if (dict == null)
			return null;
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, PListObject> entry : dict.getConfigMap().entrySet()) {
				if (entry.getValue() instanceof IPListSimpleObject)
					json.put(entry.getKey(), ((IPListSimpleObject<?>) entry.getValue()).getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
