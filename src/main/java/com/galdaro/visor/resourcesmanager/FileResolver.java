package com.galdaro.visor.resourcesmanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ficheros por nivel: el del globalpayload o el recurso raw de la aplicación. null si no existe.
 */
public final class FileResolver {

	private FileResolver() {
	}

	public static InputStream getFilePathInGlobalPayloadByName(Context context, String fileName) throws IOException {
		File file = ResourcesManager.getInstance().getPathOfGlobalpayload(fileName, false);
		return file == null ? null : new FileInputStream(file);
	}

	public static InputStream getFileInputInRawResourceByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		return id == 0 ? null : context.getResources().openRawResource(id);
	}
}
