package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slides do not move: the current one dissolves into the next one.
 */
public class DissolvePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
