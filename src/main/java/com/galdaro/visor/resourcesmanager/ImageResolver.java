package com.galdaro.visor.resourcesmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Imagen de cada nivel: en los payloads se busca el fichero por densidad (ResourcesManager); en la
 * aplicación, el drawable con el nombre del fichero sin extensión ("fondo.9.png" es R.drawable.fondo).
 * null si el nivel no la tiene.
 */
public final class ImageResolver {

	private ImageResolver() {
	}

	public static Bitmap getImageInIssueByName(Context context, String imageName) {
		return decode(ResourcesManager.getInstance().getPathOfIssuepayload(imageName, true));
	}

	public static Bitmap getImageInPublicationTypeByName(Context context, String imageName) {
		return decode(ResourcesManager.getInstance().getPathOfTpupayload(imageName, true));
	}

	public static Bitmap getImageInGlobalPayloadByName(Context context, String imageName) {
		return decode(ResourcesManager.getInstance().getPathOfGlobalpayload(imageName, true));
	}

	public static Bitmap getImageInApplicationResourceByName(Context context, String imageName) {
		int dot = imageName.indexOf('.');
		String name = dot < 0 ? imageName : imageName.substring(0, dot);
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}

	private static Bitmap decode(File file) {
		return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
