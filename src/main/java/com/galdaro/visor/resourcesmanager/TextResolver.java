package com.galdaro.visor.resourcesmanager;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.utils.ResourceUtils;
import com.longevitysoft.android.xml.plist.domain.PListObject;

/**
 * Textos: recursos string de la aplicación y tabla de textos de MCM_U_VISUAL_ANDROID.plist
 * (globalpayload sobre assets).
 */
public final class TextResolver {

	private TextResolver() {
	}

	/** El string de la aplicación con ese nombre o, si no existe, el propio nombre. */
	public static String getTextInApplicationResourceByName(String key) {
		int id = ResourceUtils.getIdStringByName(key);
		return id > 0 ? VisorApp.getInstance().getString(id) : key;
	}

	/** El texto de la tabla para ese nombre, null si no está. */
	public static String getTextInGlobalpayloadResourceByName(String name) {
		FlowContext context = VisorApp.getContext();
		if (context != null)
			return context.getTextForKey(name);

		// Antes de iniciar el flujo no hay contexto que guarde la tabla.
		PListObject text = ResourceResolver.loadTextTranslated().getConfigMap().get(name);
		return text != null ? ((com.longevitysoft.android.xml.plist.domain.String) text).getValue() : null;
	}
}
