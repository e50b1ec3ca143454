package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page turns around its vertical axis in place; the next slide is its back side.
 */
public class FlipPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(page.getWidth() * 20f);
        page.setRotationY(position * 180f);
        // Only the half facing the viewer is drawn.
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
