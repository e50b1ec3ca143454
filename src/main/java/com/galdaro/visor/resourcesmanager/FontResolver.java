package com.galdaro.visor.resourcesmanager;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * Fuente de cada nivel: fichero de fuente en los payloads o, en la aplicación, en assets/fonts/.
 * null si el nivel no la tiene o no se indica nombre.
 */
public final class FontResolver {

	private static final String FONTS_FOLDER = "fonts/";

	private FontResolver() {
	}

	public static Typeface getFontInIssueByName(Context context, String fontName) {
		return fontName == null ? null : create(ResourcesManager.getInstance().getPathOfIssuepayload(fontName, false));
	}

	public static Typeface getFontInPublicationTypeByName(Context context, String fontName) {
		return fontName == null ? null : create(ResourcesManager.getInstance().getPathOfTpupayload(fontName, false));
	}

	public static Typeface getFontInGlobalPayloadByName(Context context, String fontName) {
		return fontName == null ? null : create(ResourcesManager.getInstance().getPathOfGlobalpayload(fontName, false));
	}

	public static Typeface getFontInApplicationResourceByName(Context context, String fontName) {
		if (fontName == null)
			return null;
		try {
			return Typeface.createFromAsset(context.getAssets(), FONTS_FOLDER + fontName);
		} catch (RuntimeException e) {
			// createFromAsset lanza RuntimeException si la fuente no existe.
			return null;
		}
	}

	private static Typeface create(File file) {
		return file == null ? null : Typeface.createFromFile(file);
	}
}
