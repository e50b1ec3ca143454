// Stand-in for the legacy GCM client library (not served): registration with no Google server behind it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * register() makes the registration id locally and hands it to the app's GCMBaseIntentService as a
 * REGISTRATION intent, so its onRegistered runs. The service is the one the manifest declares.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device the app runs on here supports GCM. */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
		serviceClassName(context);
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
	}

	/** "" when not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** The app never calls setRegisteredOnServer, so no registration is ever marked as on its server. */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Starts the app's GCM service with the intent. */
	static void deliver(Context context, Intent intent) {
		intent.setClassName(context, serviceClassName(context));
		context.startService(intent);
	}

	/** The service of this package that extends GCMBaseIntentService; IllegalStateException if none is declared. */
	static String serviceClassName(Context context) {
		ServiceInfo[] services;
		try {
			services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Cannot read the manifest services", e);
		}
		for (ServiceInfo service : services != null ? services : new ServiceInfo[0]) {
			try {
				if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name, false, context.getClassLoader()))) {
					return service.name;
				}
			} catch (ClassNotFoundException e) {
				// Not loadable, so not the GCM service.
			}
		}
		throw new IllegalStateException("No service extending GCMBaseIntentService is declared in the manifest");
	}
}
