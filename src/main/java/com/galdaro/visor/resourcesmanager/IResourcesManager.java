/*
 * Declares how resources are fetched from URLs into files, unzipped folders or streams, and how
 * payload files are located and deleted.
 */
package com.galdaro.visor.resourcesmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Descarga y localización de los recursos de la aplicación (payloads, XML del quiosco y zips de los números).
 */
public interface IResourcesManager {

	File getResourceFromURL(String URL, String description) throws Throwable;

	File getResourceFromURL(String URL, String description, String rename) throws Throwable;

	void downloadFromURLAndUnzip(String URL, String description) throws Throwable;

	void downloadFromURLAndUnzip(String URL, String description, boolean inFolder) throws Throwable;

	long getSize(String URL);

	InputStream getResourceFromURL(String strURL) throws IllegalStateException, IOException;

	void deleteGlobalpayload();

	void deleteTPUpayload(String pathContentTpupayload);

	void deleteFile(String relativePath);

	/**
	 * FontResolver and FileResolver call this method through ResourcesManager with isImage false,
	 * while ImageResolver passes true; all of them treat null as not present.
	 */
	File getPathOfGlobalpayload(String fileName, boolean isImage);

	File getPathOfTpupayload(String fileName, boolean isImage);

	File getPathOfIssuepayload(String fileName, boolean isImage);

	InputStream getFileInAssetsFromGlobalpayload(String fileStr);

	InputStream getFileInAssets(String fileStr);
}
