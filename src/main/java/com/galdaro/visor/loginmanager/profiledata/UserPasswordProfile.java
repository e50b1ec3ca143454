package com.galdaro.visor.loginmanager.profiledata;

import android.net.Uri;
import android.text.TextUtils;

import com.galdaro.visor.utils.JSONUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Perfil de login con usuario y contraseña, enviados como "usr" y "pwd".
 */
public class UserPasswordProfile extends ProfileData {

	public static final String JK_USER = "usr";
	public static final String JK_PASSWORD = "pwd";

	protected String user;
	protected String password;

	public UserPasswordProfile(String user, String password) {
		super(new JSONObject());
		this.user = user;
		this.password = password;
	}

	public UserPasswordProfile(JSONObject json) {
		super(json);
		user = JSONUtils.getJsonString(json, JK_USER);
		password = JSONUtils.getJsonString(json, JK_PASSWORD);
	}

	@Override
	public boolean isParamsNull() {
		return user == null || password == null;
	}

	@Override
	public HashMap<String, String> getParamsForPost() {
		HashMap<String, String> params = super.getParamsForPost();
		params.put(JK_USER, user);
		params.put(JK_PASSWORD, password);
		return params;
	}

	@Override
	public HashMap<String, String> getParamsForGetUrl() {
		HashMap<String, String> params = super.getParamsForGetUrl();
		params.put(JK_USER, Uri.encode(user));
		params.put(JK_PASSWORD, Uri.encode(password));
		return params;
	}

	/**
	 * Añade el tipo, para loadFromJSON, y las credenciales. Con usuario se guarda como
	 * UserPasswordProfile, así el siguiente arranque vuelve a entrar con él; sin usuario (solo
	 * código promocional) con su propio tipo, que no se vuelve a enviar.
	 */
	@Override
	public String toJSON() {
		try {
			JSONObject json = new JSONObject(super.toJSON());
			json.put(JK_OBJECT_TYPE, TextUtils.isEmpty(user) ? getClass().getSimpleName() : UserPasswordProfile.class.getSimpleName());
			json.put(JK_USER, user);
			json.put(JK_PASSWORD, password);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return super.toJSON();
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
