package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Plain swipe: undoes whatever another transformer left on the page.
 */
public class DummyPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setTranslationY(0f);
        page.setRotationY(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
    }
}
