/*
 * Receives GCM callbacks. Each incoming message is shown as a notification built from its extras,
 * and each successful registration reports the device token to an external push server named in
 * string resources. Errors and unregistration are ignored.
 */
package com.galdaro.visor.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.galdaro.mas.android.library.v3.model.notification.MASNotification;
import com.galdaro.visor.resourcesmanager.HTTPResourceLoader;
import com.galdaro.visor.utils.ResourceUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;

/**
 * El IntentService de GCM.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The whole extras bundle is handed over; nothing here filters or checks it.
		MASNotification.show(context, intent.getExtras());
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		checkUEPushExternalRegister();

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	private void checkUEPushExternalRegister() {
		// Without a ue_push_url resource there is no external server to call, so reporting the
		// registration is skipped.
		if (ResourceUtils.getIdStringByName("ue_push_url") <= 0)
			return;

		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());

		boolean GCMcompatible = true;// XXX comprobacion de configuracion
										// excepciones?

		String gcmToken = GCMRegistrar.getRegistrationId(getApplicationContext());

		String url = getString(ResourceUtils.getIdStringByName("ue_push_url"));
		// The query string carries idaplicacion from the ue_push_app_id resource, then the current
		// token, then a fixed VERSION value.
		url += "?idaplicacion=" + getString(ResourceUtils.getIdStringByName("ue_push_app_id")) + "&token=" + gcmToken + "&VERSION=2.9.201802222332";

		if (GCMcompatible) {
			try {
				HTTPResourceLoader httpClient = new HTTPResourceLoader();
				// Nothing is sent until a non-empty token exists, and failures inside this block
				// are printed and swallowed.
				if (!gcmToken.isEmpty()) {
					httpClient.getStringBufferFromURL(url, "utf-8", null, false).toString();
					// The timestamp is saved only after the request returns without throwing; the
					// response body is discarded.
					SharedPreferencesWrapper.saveLastUEPushSent(System.currentTimeMillis());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
