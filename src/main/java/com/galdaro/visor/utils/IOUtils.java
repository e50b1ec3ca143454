package com.galdaro.visor.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.galdaro.visor.application.VisorApp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {

    private static final String TAG = LogUtils.makeTagName(IOUtils.class);

    public static void silentClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                LogUtils.debugLog(TAG, "close: " + e.getMessage());
            }
        }
    }

    /** The path without its last segment, e.g. "a/b/c.xml" gives "a/b"; "" when it has no folder. */
    public static String getParentFolderOfPath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** The folder made of the first levels segments, e.g. ("a/b/c/d/Issue.xml", 3) gives "a/b/c". */
    public static String getParentFolderOfPath(String path, int levels) {
        String[] segments = path.split("/");
        StringBuilder folder = new StringBuilder();
        for (int i = 0; i < levels && i < segments.length; i++) {
            folder.append(i == 0 ? "" : "/").append(segments[i]);
        }
        return folder.toString();
    }

    /** The extension without its dot, case kept; "" when there is none. */
    public static String getExtension(String name) {
        return FilenameUtils.getExtension(name);
    }

    /** Copies the asset folder (or file) assetPath, with everything below it, to filesDir/assetPath. */
    public static void copyAssets(String assetPath, Context ctx) {
        AssetManager assets = ctx.getAssets();
        try {
            String[] children = assets.list(assetPath);
            if (children == null || children.length == 0) {
                FileUtils.copyInputStreamToFile(assets.open(assetPath), new File(ctx.getFilesDir(), assetPath));
            } else {
                for (String child : children) {
                    copyAssets(assetPath + "/" + child, ctx);
                }
            }
        } catch (IOException e) {
            LogUtils.wtf(TAG, "copyAssets " + assetPath, e);
        }
    }

    /** Deletes the folder and everything in it; a missing folder is not an error. */
    public static void deleteFolder(String path) throws IOException {
        FileUtils.deleteDirectory(new File(path));
    }

    /** The file called fileName inside folder or any folder below it, or null. */
    public static File findFileWithName(String folder, String fileName) {
        File dir = new File(folder);
        File file = new File(dir, fileName);
        if (file.isFile()) {
            return file;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    File found = findFileWithName(child.getPath(), fileName);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    /** Bytes free for this app on the volume holding path. */
    public static double getAvailableSize(String path) {
        return new File(path).getUsableSpace();
    }

    /** The app's base folder for downloads and payloads. */
    public static File getFilesDirectory() {
        return VisorApp.getInstance().getFilesDir();
    }
}
