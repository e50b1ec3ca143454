package es.galdaro.pmandroidutils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Both values come from the context's resources, so they follow that context's current
 * configuration, such as its orientation.
 */
public class DeviceUtils {

    /**
     * It gets the height of the screen, based on given context
     *
     * @return an integer containing the height, in pixels, of the screen.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        return d.heightPixels;
    }

    /**
     * It gets the width of the screen, based on given context
     *
     * @return an integer containing the width, in pixels, of the screen.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        return d.widthPixels;
    }
}
