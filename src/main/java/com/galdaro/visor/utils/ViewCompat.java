package com.galdaro.visor.utils;

import android.graphics.drawable.Drawable;

/** The support library's ViewCompat (setBackground and the rest) plus unbindDrawable. */
public class ViewCompat extends android.support.v4.view.ViewCompat {

    /** Detaches a view's drawable from it, so the drawable no longer holds the view. */
    public static void unbindDrawable(Drawable d) {
        if (d != null) {
            d.setCallback(null);
        }
    }
}
