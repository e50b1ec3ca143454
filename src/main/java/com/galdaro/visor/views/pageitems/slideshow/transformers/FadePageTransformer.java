package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slides do not move: the current one fades out over the background during the first half of the
 * change and the next one fades in during the second half.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(Math.max(0f, 1f - 2f * Math.abs(position)));
    }
}
