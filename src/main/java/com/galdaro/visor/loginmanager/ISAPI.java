package com.galdaro.visor.loginmanager;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Registro del dispositivo en el servicio ISAPI (URL registrar_iphone), que deja sus cookies en el
 * almacén compartido.
 */
public final class ISAPI {

	private static final String PARAM_DEVICE_ID = "udid";

	private ISAPI() {
	}

	/**
	 * La URL del registro con el identificador del dispositivo, o null si el dispositivo no lo tiene.
	 */
	public static String addParameters(Context context, String url) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(deviceId))
			return null;
		return url + (url.contains("?") ? "&" : "?") + PARAM_DEVICE_ID + "=" + Uri.encode(deviceId);
	}
}
