/*
 * Lazily created singleton that manages the app's local resource folders under the files
 * directory. On first use it picks a drawable density folder name and creates the "recursos" and
 * "quioscos" folders. Its other methods build paths under that base: they download through
 * HTTPResourceLoader into base/description and optionally rename or unzip the result; they find
 * files in the globalpayload, tpupayload and issuepayload trees; they delete those trees, logging
 * IOExceptions instead of throwing; and they open asset streams, returning null when a file is
 * missing.
 */
package com.galdaro.visor.resourcesmanager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.FlowContext;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.ResourceUtils;
import com.galdaro.visor.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * <b>Realiza descargas de los distintos componentes de la aplicación.</b>
 * 
 *
 */
public class ResourcesManager implements IResourcesManager {
	
	private static final String LOG_TAG = "ResourcesManager";

	/**
	 * Folder names joined to mLocalPathBase; every payload tree lives under recursos, and
	 * deleteDummy works under quioscos.
	 */
	public static final String RECURSOS_FOLDER = "recursos";
	public static final String QUIOSCOS_FOLDER = "quioscos";




	// singleton object
	private static volatile ResourcesManager _instance;
	
	/**
	 * Absolute path of IOUtils.getFilesDirectory(), set once inside the constructor; every path
	 * built here starts from it.
	 */
	private String mLocalPathBase;
	/**
	 * The initial "res/" is always replaced in the constructor, because the switch has a default;
	 * the stored value is a folder name inserted as "res/" + value + "/".
	 */
	private String mDensityDPI = "res/";

	
	
	
	private ResourcesManager() {
		
		// Example: DENSITY_XHIGH gives "drawable-xhdpi"; any value not listed here falls to
		// "drawable-mdpi".
		switch(DeviceUtils.getScrenDensityDPI()){
			case DisplayMetrics.DENSITY_HIGH:{
				mDensityDPI = "drawable-hdpi";
				break;
			}
			case DisplayMetrics.DENSITY_XHIGH:{
				mDensityDPI = "drawable-xhdpi";
				break;
			}
			case DisplayMetrics.DENSITY_XXHIGH:{
				mDensityDPI = "drawable-xxhdpi";
				break;
			}
			default:{
				mDensityDPI = "drawable-mdpi";
				break;
			}
		}

		// Runs inside the constructor, so both folders exist before getInstance returns the first
		// instance.
		this.createDirectoryStructure();
		
	}


	
	/**
	 * Double-checked locking: the volatile field lets other threads see only a fully constructed
	 * instance, and the second null check inside the lock stops two threads from each creating
	 * one.
	 */
	public static ResourcesManager getInstance(){
		if (_instance == null) {
			
			synchronized (ResourcesManager.class) {
				
				if (_instance == null)
					_instance = new ResourcesManager();
				
			}
			
			
		}
		
		return _instance;		
	}
	
	/*
	 * Crea la estructura de ficheros y los crea si no existen
	 */
	private void createDirectoryStructure() {
		
		this.mLocalPathBase = IOUtils.getFilesDirectory().getAbsolutePath();
		// creating "recursos" folder: 
		File recursos = new File(this.mLocalPathBase + "/" + RECURSOS_FOLDER);
		// The mkdirs result is ignored, so folders that already exist are not an error.
		recursos.mkdirs();
		
		// creating "quioscos" folder: 
		File quioscos = new File(this.mLocalPathBase + "/" + QUIOSCOS_FOLDER);
		quioscos.mkdirs();
	}
	
	
	
	/**
	 * Static, and forces the singleton to be created; instance methods below call it through this,
	 * which gives the same base.
	 */
	public static String getLocalPath() {
		ResourcesManager self = getInstance();
		return self.mLocalPathBase;
	}
	
	
	@Override
	public File getResourceFromURL(String URL, String description) throws Throwable {
		IResourceLoader loader = new HTTPResourceLoader();
		return loader.getFileFromPathAndSave(URL, new File(this.mLocalPathBase + "/" + description));
	}
	
	@Override
	public File getResourceFromURL(String URL, String description, String rename) throws Throwable {
		IResourceLoader loader = new HTTPResourceLoader();
		File file = loader.getFileFromPathAndSave(URL, new File(this.mLocalPathBase + "/" + description));
		
		// The new name stays in the same parent folder; success is judged by whether newFile
		// exists afterwards, not by what renameTo returns.
		File newFile = new File(file.getParent() + "/" + rename);
		file.renameTo(newFile);
		if (!newFile.exists())
			throw new IOException("No se ha podido renombrar el archivo.");
	
		return newFile;
	}
	
	
	@Override
	public void downloadFromURLAndUnzip(String URL, String description) throws Throwable {
		// If the downloaded file does not exist, the method returns without unzipping and without
		// any error.
		File file = this.getResourceFromURL(URL, description);
		if (file.exists()){
			// Unzips into the same base + "/" + description path given to the download, with false
			// as the third argument, then deletes the archive.
			ZipUtils.unzip(file.getAbsolutePath(), this.mLocalPathBase + "/" + description, false);
			file.delete();
		}
	}
	
	@Override
	public void downloadFromURLAndUnzip(String URL, String description, boolean inFolder) throws Throwable {
		File file = this.getResourceFromURL(URL, description);
		if (file.exists()){
			// Same as the two-argument version, except the caller chooses the third argument to
			// ZipUtils.unzip.
			ZipUtils.unzip(file.getAbsolutePath(), this.mLocalPathBase + "/" + description, inFolder);
			file.delete();
		}
	}

	@Override
	public long getSize(String URL) {
		IResourceLoader loader = new HTTPResourceLoader();
		long size = loader.getSize(URL);
		// The loader's -1 (unknown size) is reported as 0, so sums of sizes are not reduced; for
		// example, 500 plus an unknown file gives 500.
		if (size == -1)
			size = 0;
		return size;		
	}

	
	@Override
	public InputStream getResourceFromURL(String strURL) throws IllegalStateException, IOException {
		IResourceLoader loader = new HTTPResourceLoader();
		// Returns the loader's stream directly; the caller is responsible for closing it.
		return loader.getInputStreamFromPath(strURL);
	}
	
	
	
	
	
	@Override
	public void deleteGlobalpayload() {
		
		try {
			// Removes the whole globalpayload_appandroid tree; an IOException is only logged, so
			// callers cannot tell that the deletion failed.
			IOUtils.deleteFolder(this.mLocalPathBase + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + "globalpayload_appandroid");
		} catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
		}
		
		
	}

	@Override
	public void deleteTPUpayload(String pathContentTpupayload) {
		
		try {
			// Example: "abc" removes base/recursos/abc/tpupayload_appandroid.
			IOUtils.deleteFolder(this.mLocalPathBase + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + pathContentTpupayload + "/tpupayload_appandroid");
		} catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
		}
		
	}
	
	
	@Override
	public File getPathOfGlobalpayload(String fileName, boolean isImage) {
		
		File path = null;
		// Searches run in this order: a nine-patch is looked for only in res/drawable/; another
		// image tries the density folder, then drawable-nodpi, then drawable; a non-image file is
		// searched from the payload root. The result is null if nothing matches.
		String globalPath = this.getLocalPath() + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + "globalpayload_appandroid/";
		
		if (isImage) {
			if (ResourceUtils.isNinePatch(fileName)) {
				path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
			else {			
				// Example on an xhdpi screen: res/drawable-xhdpi/ is tried first, then the two
				// fallbacks below.
				path = IOUtils.findFileWithName(globalPath + "res/" + this.mDensityDPI + "/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable-nodpi/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
		}
		else {
			path = IOUtils.findFileWithName(globalPath, fileName);
		}
		
		return path;
	}
	
	@Override
	public File getPathOfTpupayload(String fileName, boolean isImage) {
		// The tpupayload subfolder comes from VisorApp.getContext(), whereas the issuepayload
		// lookup uses manager.getCurrentContext().
		FlowContext context = VisorApp.getContext();
		
		File path = null;
		String globalPath = this.getLocalPath() + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + context.getTpupayloadPath()+ "/" + "tpupayload_appandroid/";
		
		if (isImage) {			
			if (ResourceUtils.isNinePatch(fileName)) {
				path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
			else {			
				path = IOUtils.findFileWithName(globalPath + "res/" + this.mDensityDPI + "/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable-nodpi/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
		}
		else {
			path = IOUtils.findFileWithName(globalPath, fileName);
		}
		
		return path;
	}

	
	

	public void deleteIssuepayload(String pathContentIssuepayload) {
		
		try {
			// Unlike the other delete methods, this one does not override an interface method; the
			// path ends with a trailing slash.
			IOUtils.deleteFolder(this.mLocalPathBase + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + pathContentIssuepayload + "/issuepayload_appandroid/");
		} catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
		}
		
	}

	
	
	
	@Override
	public void deleteFile(String relativePath) {
		try {
			// relativePath is resolved against the base folder, and deleteFolder is used, so this
			// removes a folder as well as a file.
			IOUtils.deleteFolder(this.mLocalPathBase + "/" + relativePath);
		} catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
		}		
	}

	
	
	
	@Override
	public File getPathOfIssuepayload(String fileName, boolean isImage) {
		FlowContext context = VisorApp.getInstance().manager.getCurrentContext();
		
		File path = null;
		String globalPath = this.getLocalPath() + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + context.getIssuepayloadPath() + "/" + "issuepayload_appandroid/";
		
		if (isImage) {
			if (ResourceUtils.isNinePatch(fileName)) {
				path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
			else {
				
				path = IOUtils.findFileWithName(globalPath + "res/" + this.mDensityDPI + "/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable-nodpi/", fileName);
				
				if (path == null)
					path = IOUtils.findFileWithName(globalPath + "res/drawable/", fileName);
			}
		}
		else {
			path = IOUtils.findFileWithName(globalPath, fileName);
		}
		
		return path;
	}
	
	
	@Override
	public InputStream getFileInAssetsFromGlobalpayload(String fileStr){

		FileInputStream inputSteeam = null;
		// Reads base/recursos/globalpayload_appandroid/assets/fileStr; a missing file is logged
		// and null is returned, and the caller must close a non-null stream.
		String path = this.getLocalPath() + "/" + ResourcesManager.RECURSOS_FOLDER+ "/" + "globalpayload_appandroid/assets/" + fileStr;
		try{
			inputSteeam = new FileInputStream(path);
		}catch(FileNotFoundException e){
			
			LogUtils.info(LOG_TAG, "getPlistWithTextFromGlobalpaylod. No existe el fichero " + path);
		}
		
		return inputSteeam;
	}
	
	
	
	@Override
	public InputStream getFileInAssets(String fileStr){
		InputStream inputSteeam = null;
		try{
			// Opens from the packaged assets; both catch branches end with null, so any
			// IOException means "not found".
			inputSteeam = VisorApp.getInstance().getAssets().open(fileStr);
		}catch(FileNotFoundException e){
			LogUtils.info(LOG_TAG, "getPlistWithTextFromAssets. No existe el fichero en Assets");
			inputSteeam = null;
			
		}catch (IOException e) {
			LogUtils.info(LOG_TAG, "getPlistWithTextFromAssets. No existe el fichero en Assets");
			return null;
		}
		
		
		return inputSteeam;		
	}

	public String getQuioscosLocalPath(){
		// Ends with "/" so that deleteDummy can append a relative path directly.
		return this.mLocalPathBase + "/" + ResourcesManager.QUIOSCOS_FOLDER+ "/";
	}
	
	public void deleteDummy(String pathDummy) {
		// The part of pathDummy given by getParentFolderOfPath with 3 is appended to the quioscos
		// folder to get the local brand path.
		String brandContent = IOUtils.getParentFolderOfPath(pathDummy, 3);
		String pathBrandLocal = this.getQuioscosLocalPath() + brandContent;
		// only remove brand folder if it contains only one entry
		File brandPathLocal = new File(IOUtils.getParentFolderOfPath(pathBrandLocal));
		try {
			// If the parent folder holds a single entry, the whole parent is deleted; otherwise
			// only pathBrandLocal is removed.
			if (brandPathLocal.exists() && brandPathLocal.list().length == 1)
				IOUtils.deleteFolder(brandPathLocal.getPath());
			else
				IOUtils.deleteFolder(pathBrandLocal);
		}
		catch (IOException e) {
			LogUtils.wtf(LOG_TAG, e);
		}
	}
	
	public void deleteDummies(String[] pathsIssue) {
		// Each path is handled in array order, and deleteDummy logs its own failures, so one
		// failed deletion does not stop the rest.
		for (String pathIssue: pathsIssue)
			this.deleteDummy(pathIssue);
	}
	
	
	public String getApplicationDirectory() throws PackageManager.NameNotFoundException{
		PackageManager m = VisorApp.getInstance().getPackageManager();
		String s = VisorApp.getInstance().getPackageName();
		PackageInfo p = m.getPackageInfo(s, 0);
		// The app's private data directory; NameNotFoundException is passed on to the caller.
		return p.applicationInfo.dataDir;
	}
	
	
	
	public String copyFileToAppBase(FileInputStream from, String nameTo) throws IOException, PackageManager.NameNotFoundException{
		
		FileOutputStream to = null;
		// The target is dataDir/nameTo, and FileOutputStream overwrites any existing file with
		// that name.
		String pathTo = this.getApplicationDirectory() + "/" + nameTo;
			try {
				to = new FileOutputStream(pathTo);
				byte[] buffer = new byte[4096];
				int bytes_read;
				// read returns -1 at end of stream; writing only bytes_read keeps the last partial
				// chunk exact, for example 5000 bytes is written as 4096 then 904.
				while((bytes_read = from.read(buffer)) != -1)
					to.write(buffer, 0, bytes_read); 
			} finally {
				// Only the output stream is closed here; the caller still owns from and must close
				// it.
				IOUtils.silentClose(to);
			}
			return pathTo;
		
	}

}
