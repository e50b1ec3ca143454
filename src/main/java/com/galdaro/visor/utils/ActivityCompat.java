/*
 * Static pass-through for Activity.overridePendingTransition, taking the activity as an argument.
 */
package com.galdaro.visor.utils;

import android.app.Activity;

public class ActivityCompat {

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }
}
