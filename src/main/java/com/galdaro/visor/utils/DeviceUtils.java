/*
 * Answers screen and device questions for the running app: screen sizes, density, status bar
 * height, physical diagonal, orientation, and whether the large layout is in use. Every method
 * reads from the application returned by VisorApp.getInstance(), so callers pass no Context, but
 * that instance must already exist. The tablet checks combine the layout resource with the rounded
 * diagonal.
 */
package com.galdaro.visor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;

/**
 * Device and screen facts of the running app. The Context-taking screen sizes come from
 * es.galdaro.pmandroidutils.DeviceUtils; the no-argument forms apply them to the application.
 */
public class DeviceUtils extends es.galdaro.pmandroidutils.DeviceUtils {

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    /**
     * Shared by the density and diagonal methods.
     */
    private static DisplayMetrics metrics() {
        return VisorApp.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Passes the application to the library's Context form; getScreenHeight does the same.
     */
    public static int getScreenWidth() {
        return getScreenWidth(VisorApp.getInstance());
    }

    public static int getScreenHeight() {
        return getScreenHeight(VisorApp.getInstance());
    }

    /** Height of the whole display, system bars included. */
    public static int getFullScreenHeight() {
        DisplayMetrics real = new DisplayMetrics();
        WindowManager wm = (WindowManager) VisorApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics fills real with the whole display's size, unlike the resources' metrics
        // that metrics() returns.
        wm.getDefaultDisplay().getRealMetrics(real);
        return real.heightPixels;
    }

    public static int getScrenDensityDPI() {
        return metrics().densityDpi;
    }

    public static int getStatusBarHeight() {
        // Looks up the platform's own status_bar_height dimension by name; an id of 0 means it was
        // not found, and the height reported is then 0.
        int id = VisorApp.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? VisorApp.getInstance().getResources().getDimensionPixelSize(id) : 0;
    }

    public static double getDiagonalInches() {
        DisplayMetrics dm = metrics();
        // Physical size per axis is pixels divided by that axis's dots per inch, e.g. 1080 px at
        // 440 xdpi is about 2.45 in, and 1920 px at 440 ydpi is about 4.36 in.
        double w = dm.widthPixels / dm.xdpi;
        double h = dm.heightPixels / dm.ydpi;
        // Pythagoras on the two sides, e.g. sqrt(2.45² + 4.36²) is about 5.0 in.
        return Math.sqrt(w * w + h * h);
    }

    public static int getDiagonalInchesRounded() {
        // Rounds half up, so 7.4 in gives 7 and counts as seven inch or lower, while 7.5 in gives
        // 8.
        return (int) Math.round(getDiagonalInches());
    }

    /** Same choice as the layout_taking resource: any value but 1 (handset) is a large layout. */
    public static boolean isUsingLargeLayout() {
        return VisorApp.getInstance().getResources().getInteger(R.integer.layout_taking) != 1;
    }

    public static boolean isTabletSevenInchOrLower() {
        // For a large layout exactly one of this and isTabletHigherSevenInch is true; for a
        // handset layout both are false.
        return isUsingLargeLayout() && getDiagonalInchesRounded() <= 7;
    }

    public static boolean isTabletHigherSevenInch() {
        return isUsingLargeLayout() && getDiagonalInchesRounded() > 7;
    }

    public static Orientation getDeviceOrientation() {
        int o = VisorApp.getInstance().getResources().getConfiguration().orientation;
        // Square or undefined configurations are reported as PORTRAIT too.
        return o == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public static String getDeviceOrientationString() {
        // Gives "LANDSCAPE" or "PORTRAIT", the enum constant names.
        return getDeviceOrientation().name();
    }
}
