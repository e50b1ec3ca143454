package com.galdaro.visor.resourcesmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IResourceLoader {

	/** Descarga el recurso y lo guarda en dir con el último segmento de la URL como nombre. */
	File getFileFromPathAndSave(String URL, File dir) throws IOException;

	/** Tamaño en bytes del recurso, -1 si no se conoce. */
	long getSize(String URL);

	InputStream getInputStreamFromPath(String URL) throws IllegalStateException, IOException;
}
