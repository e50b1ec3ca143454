package com.galdaro.visor.views.pageitems.slideshow.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Mirrored swipe: the next slide comes in from the left and the current one leaves to the right.
 */
public class SwipeRightPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-2f * position * page.getWidth());
    }
}
