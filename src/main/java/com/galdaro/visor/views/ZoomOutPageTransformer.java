package com.galdaro.visor.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages beside the current one shrink and fade as they move away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.abs(position);
        if (distance > 1f) {
            page.setAlpha(0f);
            return;
        }
        float scale = Math.max(MIN_SCALE, 1f - distance);
        // The shrunk page is pulled towards the centre by the space it lost.
        float shift = page.getWidth() * (1f - scale) / 2f;
        page.setTranslationX(position < 0 ? shift : -shift);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }
}
