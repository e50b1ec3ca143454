/*
 * Static helpers that read the package name, version name and display label of the app from a
 * Context.
 */
package com.galdaro.visor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** The versionName, or "" when the package cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        // loadLabel falls back to the package name when the manifest sets no label, so the result
        // is never empty.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
