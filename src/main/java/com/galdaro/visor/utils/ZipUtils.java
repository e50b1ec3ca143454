package com.galdaro.visor.utils;

import com.pdftron.common.PDFNetException;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.security.PDFSecurity;
import com.galdaro.visor.security.PDFSecurityFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils
{
	static final int BUFFER_SIZE = 4096;

	/**
	 * Extracts every entry of the archive at pathIN. With extractInFolder, entries go into a
	 * folder named after the archive; otherwise they go into the archive's parent folder. Webapp
	 * resources go to the app's files folder instead.
	 */
	public static void unzip(String pathIN, String pathOut, boolean extractInFolder) throws IOException
	{
		int BUFFER = 2048;

		File file  = new File(pathIN);
		ZipFile zip = new ZipFile(pathIN);

		PDFSecurity securityMaker = PDFSecurityFactory.createDefaultSecurity();

		String newPath = file.getAbsolutePath();

		if(extractInFolder)
		{
			// The path must contain ".zip", and everything from its first occurrence is cut, so
			// "/data/pub/issue.zip" gives the folder "/data/pub/issue".
			newPath = newPath.substring(0, newPath.indexOf(".zip"));
			new File(newPath).mkdir();
		}
		else
			newPath = IOUtils.getParentFolderOfPath(newPath);

		Enumeration<?> zipFileEntries = zip.entries();

		while (zipFileEntries.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
			String currentEntry = entry.getName();

			// Evitar ficheros generados por MacOSX (carpeta __MACOSX y .DS_Store)
			if(ignoreFile(currentEntry))
				continue;

			File destFile;
			File baseFolder;
			if(isWebappResource(currentEntry))
			{
				String externalPath = VisorApp.getInstance().getFilesDir().toString() + "/";
				baseFolder = new File(externalPath);
				destFile = new File(externalPath, currentEntry);
			}
			else
			{
				baseFolder = new File(newPath);
				destFile = new File(newPath, currentEntry);
			}

			// Entries whose canonical path leaves the base folder, such as names with "../", are
			// skipped and never written.
			if(!isInsideFolder(baseFolder, destFile))
				continue;

			// Parent folders are created even for directory entries, which are otherwise not
			// written themselves.
			destFile.getParentFile().mkdirs();

			if (!entry.isDirectory())
			{
				BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
				int currentByte;

				// establish buffer for writing file
				byte data[] = new byte[BUFFER];

				FileOutputStream fos = new FileOutputStream(destFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

				while ((currentByte = is.read(data, 0, BUFFER)) != -1)
				{
					dest.write(data, 0, currentByte);
				}

				dest.flush();

				IOUtils.silentClose(dest);
				IOUtils.silentClose(fos);
				IOUtils.silentClose(is);

				// The file is locked only after it has been fully written and closed. The
				// extension check is case-sensitive, and a lock failure is only logged, so
				// extraction continues.
				if(IOUtils.getExtension(currentEntry).compareTo("pdf") == 0)
				{
					try
					{
						securityMaker.lock(destFile.getAbsolutePath());
					}
					catch (PDFNetException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		zip.close();
	}

	/**
	 * Indica si el fichero indicado queda dentro de la carpeta base.
	 */
	private static boolean isInsideFolder(File baseFolder, File file) throws IOException
	{
		String basePath = baseFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that "/a/pub" does not accept "/a/pub2/x".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Esta función se utiliza para ignorar todos los ficheros que no queremos extraer en ningún caso.
	 */
	private static boolean ignoreFile(String entry)
	{
		// The pattern can match anywhere in the path, so any entry containing MACOSX or DS_Store
		// is skipped, including everything under __MACOSX.
		Pattern pattern = Pattern.compile("(.)*(MACOSX|DS_Store)(.)*");
		Matcher matcher = pattern.matcher(entry);
		return matcher.matches();
	}

	/**
	 * Esta función nos sirve para indicar qué recursos del interior del
	 * directorio "webapp/" queremos guardar no en la carpeta habitual de
	 * cada publicación, sino en la carpeta de ficheros de la aplicación.
	 */
	private static boolean isWebappResource(String entry)
	{
		// The name must start with "webapp/" and one of these words. Because ".*" follows
		// directly, "webapp/cssx/a" also matches.
		Pattern pattern = Pattern.compile("webapp/(css|img|js|templates).*");
		Matcher matcher = pattern.matcher(entry);
		return matcher.matches();
	}
}
