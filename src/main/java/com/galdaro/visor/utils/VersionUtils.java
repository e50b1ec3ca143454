/*
 * Compares the device's API level, Build.VERSION.SDK_INT, with named platform releases, so callers
 * can branch on the features available. Each check is one integer comparison with a
 * Build.VERSION_CODES constant. isBeforeIceCreamSandwich is the exact negation of
 * isIceCreamSandwichOrHigher.
 */
package com.galdaro.visor.utils;

import android.os.Build;

public class VersionUtils {

    public static boolean isBeforeGingerbread() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isGingerbreadMr1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean isHoneycombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isBeforeIceCreamSandwich() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isIceCreamSandwichOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
