package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Vertical swipe: the next slide comes in from the top and the current one leaves downwards.
 */
public class SwipeDownPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setTranslationY(-position * page.getHeight());
    }
}
