/*
 * Loads the configuration property list from one of four places located through ResourcesManager:
 * the issue payload, the publication-type payload, the global payload and the application assets.
 * Each file is parsed with PlistUtils. A lookup returns null when ResourcesManager gives no file
 * or when the file cannot be opened, and the stream is closed after parsing.
 */
package com.galdaro.visor.resourcesmanager;

import android.content.Context;

import com.galdaro.visor.application.Constants;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.PlistUtils;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Fichero de configuración (IPVconfig.plist) de cada nivel: el del número, el de la publicación,
 * el del globalpayload y el que lleva la aplicación en assets. null si el nivel no lo tiene.
 */
public final class ConfigResolver {

	private static final String LOG_TAG = "ConfigResolver";

	private ConfigResolver() {
	}

	public static PList getConfigInIssueByName(Context context) {
		return parse(ResourcesManager.getInstance().getPathOfIssuepayload(Constants.CONFIG_NAME, false));
	}

	public static PList getConfigInPublicationTypeByName(Context context) {
		return parse(ResourcesManager.getInstance().getPathOfTpupayload(Constants.CONFIG_NAME, false));
	}

	public static PList getConfigInGlobalPayloadByName(Context context) {
		return parse(ResourcesManager.getInstance().getPathOfGlobalpayload(Constants.CONFIG_NAME, false));
	}

	public static PList getConfigInApplicationResourceByName(Context context) {
		return parse(ResourcesManager.getInstance().getFileInAssets(Constants.CONFIG_NAME));
	}

	private static PList parse(File file) {
		if (file == null)
			return null;
		try {
			// A missing file is logged at info level and gives null, the same result as having no
			// path. The stream opened here is closed by the InputStream overload.
			return parse(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			LogUtils.info(LOG_TAG, "No existe el fichero " + file);
			return null;
		}
	}

	private static PList parse(InputStream is) {
		if (is == null)
			return null;
		try {
			return PlistUtils.parsePlist(is);
		} finally {
			// The stream is closed whether parsing returns or throws; an exception from parsePlist
			// still propagates to the caller.
			IOUtils.silentClose(is);
		}
	}
}
