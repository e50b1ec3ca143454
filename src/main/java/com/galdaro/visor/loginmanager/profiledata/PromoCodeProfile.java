/*
 * Adds the promo code to the user and password parameters of the parent class: raw in the POST map
 * and URI-encoded in the map for the GET URL.
 */
package com.galdaro.visor.loginmanager.profiledata;

import android.net.Uri;

import java.util.HashMap;

/**
 * Perfil de login con código promocional ("promocode"); usuario y contraseña pueden ir vacíos.
 */
public class PromoCodeProfile extends UserPasswordProfile {

	public static final String JK_PROMO_CODE = "promocode";

	private String promoCode;

	public PromoCodeProfile(String user, String password, String promoCode) {
		super(user, password);
		this.promoCode = promoCode;
	}

	@Override
	public HashMap<String, String> getParamsForPost() {
		HashMap<String, String> params = super.getParamsForPost();
		params.put(JK_PROMO_CODE, promoCode);
		return params;
	}

	@Override
	public HashMap<String, String> getParamsForGetUrl() {
		HashMap<String, String> params = super.getParamsForGetUrl();
		// Encoded here because these values go into the URL itself.
		params.put(JK_PROMO_CODE, Uri.encode(promoCode));
		return params;
	}

	public String getPromoCode() {
		return promoCode;
	}
}
